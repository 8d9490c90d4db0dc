/*
 * Shows the map fragment declared in the layout for one place, passing it the latitude, longitude,
 * name and ID taken from the intent extras. Pressing home finishes the activity.
 */
package com.melvoto.android.core.activity.winterwonderland;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.BaseActivity;
import com.melvoto.android.core.fragment.winterwonderland.GoogleMapFragmentww;

public class MapActivity extends BaseActivity {
    private FragmentManager fragmentManager;
    GoogleMapFragmentww mapFragmentww;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Only these four keys are copied. A key that is missing gets Bundle's default: 0, 0.0 or
        // null.
        Bundle tempBundle = new Bundle();
        tempBundle.putDouble("lat", bundle.getDouble("lat"));
        tempBundle.putDouble("long", bundle.getDouble("long"));
        tempBundle.putString("name", bundle.getString("name"));
        tempBundle.putInt("id", bundle.getInt("id"));
        setContentView(R.layout.activity_mapww);
        // The bundle reaches the fragment only on first creation, through a direct call to its
        // onActivityCreated.
        if (savedInstanceState == null) {
            mapFragmentww = (GoogleMapFragmentww) getSupportFragmentManager().findFragmentById(R.id.map_container);
            mapFragmentww.onActivityCreated(tempBundle);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Home closes this screen instead of navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
