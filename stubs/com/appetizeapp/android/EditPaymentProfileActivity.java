/*
 * Stand-in for Appetize's EditPaymentProfileActivity (payment SDK). Not the maker's code: a plain
 * Activity with a title (styled through actionBarProxy) and a text saying that no card is on file
 * and none can be added here; going back calls onBackProxy.
 */
package com.appetizeapp.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EditPaymentProfileActivity extends Activity
{
    public static Object menuProxy;
    public static ActionBarProxy actionBarProxy;
    public static OnBackPressProxy onBackProxy;

    @Override
    protected void onCreate(Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);
        setTitle("Payment");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Payment");
        TextView body = new TextView(this);
        body.setText("No card on file. Payment cards cannot be added here.");
        layout.addView(title);
        layout.addView(body);
        setContentView(layout);

        if (actionBarProxy != null)
        {
            ActionBarSettings settings = new ActionBarSettings();
            actionBarProxy.setupActionBar(settings);
            settings.apply(title);
        }
    }

    @Override
    public void onBackPressed()
    {
        if (onBackProxy != null)
        {
            onBackProxy.onBackPress(this);
        }
        super.onBackPressed();
    }
}
