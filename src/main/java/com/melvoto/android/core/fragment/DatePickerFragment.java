package com.melvoto.android.core.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker dialog. It opens on the "picked_date" argument (today when absent), allows no date
 * after the "max_date" argument (when given), and reports the chosen date to the hosting activity,
 * which implements DatePickerDialog.OnDateSetListener.
 */
public class DatePickerFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Calendar calendar = Calendar.getInstance();
        Date maxDate = null;

        Bundle args = getArguments();
        if (args != null)
        {
            Date pickedDate = (Date) args.getSerializable("picked_date");
            if (pickedDate != null)
                calendar.setTime(pickedDate);
            maxDate = (Date) args.getSerializable("max_date");
        }

        DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                (DatePickerDialog.OnDateSetListener) getActivity(),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        if (maxDate != null)
            dialog.getDatePicker().setMaxDate(maxDate.getTime());

        return dialog;
    }
}
