/*
 * Shows an event screen by handing an EventDoverFragment to the EventActivity base, setting the
 * event header as the title and treating the action-bar home button as Back.
 */
package com.melvoto.android.core.activity.doverspeedway;

import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.cuisine.EventActivity;
import com.melvoto.android.core.fragment.doverspeedway.EventDoverFragment;

public class EventDoverActivity extends EventActivity {
    @Override
    protected Fragment getNewFragment() {
        return new EventDoverFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, after the base class, so the header title is set again whenever
        // the screen comes back.
        setTitle(getString(R.string.event_header));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;

        switch(item.getItemId()){
            case android.R.id.home:
                // app icon in action bar clicked; navigate back
                super.onBackPressed();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

}
