/*
 * Opens a status fragment for one place, taking its name, place id and coordinates from intent
 * extras or, when launched by a URI, from the URI's parameters. The fragment is created only on a
 * fresh start and found again after recreation, and activity results are passed on to it.
 */
package com.melvoto.android.core.activity;

import android.content.Intent;
import android.os.Bundle;

import com.symenix.android.base.util.IntentUri;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.fragment.FacebookStatusFragment;

public class FacebookStatusActivity extends BaseActivity {

    private FacebookStatusFragment mStatusFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A value of 0.0 marks a coordinate as missing, which the check below relies on.
        double latitude = 0.0d;
        double longitude = 0.0d;
        String name = null;
        String placeid = null;

        IntentUri uriProxy = getIntentUri();
        // Extras are used when there is no URI proxy or the activity was not started from a URI.
        if (uriProxy == null || !uriProxy.launchedByUri()) {
            Intent intent = getIntent();
            latitude = intent.getDoubleExtra("latitude", 0.0d);
            longitude = intent.getDoubleExtra("longitude", 0.0d);
            name = intent.getStringExtra("name");
            placeid = intent.getStringExtra("placeid");
        } else {
            // A bad latitude ends the block at once, so longitude, name and placeid keep their
            // defaults. For example, latitude "abc" leaves all four unset.
            try {
                latitude = Double.parseDouble(uriProxy.getParameter("latitude"));
                longitude = Double.parseDouble(uriProxy.getParameter("longitude"));
                name = uriProxy.getParameter("name");
                placeid = uriProxy.getParameter("placeid");
            } catch (NumberFormatException ignored) {}
        }

        // This only logs. The fragment is still created with whatever values were read, including
        // a real coordinate of exactly 0.
        if (Double.compare(latitude, 0.0) == 0 || Double.compare(longitude, 0.0) == 0) {
            Logger.e("Map Activity requires valid latitude and longitude values in the Intent Extras or data");
        }

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            mStatusFragment = FacebookStatusFragment.newInstance(name, placeid, latitude, longitude);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, mStatusFragment)
                    .commit();
        } else {
            mStatusFragment = (FacebookStatusFragment)
                    getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment reference can be null if the lookup after recreation found nothing, so
        // results are then dropped.
        if (mStatusFragment != null) {
            mStatusFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
