package com.melvoto.android.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melvoto.android.core.R;

/**
 * Reads a reward or promo code and returns it to the caller as the "data" extra of a RESULT_OK
 * result; back returns RESULT_CANCELED. No camera scanning library is part of this build, so the
 * code is typed into an entry field in place of being scanned.
 */
public class QRScannerActivity extends BaseActivity
{
    private EditText mCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentViewWithUp(R.layout.activity_qr_scanner);

        mCodeView = (EditText) findViewById(R.id.qrCode);
        mCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
            {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL)
                {
                    returnCode();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.qrSubmit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                returnCode();
            }
        });
    }

    @Override
    protected boolean supportAds()
    {
        return false;
    }

    @Override
    protected boolean monitorLiveScorecard()
    {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the entered code; an empty entry is refused.
     */
    private void returnCode()
    {
        String code = mCodeView.getText().toString().trim();
        if (TextUtils.isEmpty(code))
        {
            mCodeView.setError(getString(R.string.error_field_required));
            mCodeView.requestFocus();
            return;
        }

        Intent data = new Intent();
        data.putExtra(EXTRA_DATA, code);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
