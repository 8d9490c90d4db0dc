/*
 * Swaps in its own layout and treats the list as a ParallaxListView, whose header is the venue
 * image. The base activity calls setHeaderImage before setting the adapter, so any header is added
 * first.
 */
package com.symenix.android.sports.activity.dover_speedway;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.symenix.android.base.customviews.parallaxheaderlistview.ParallaxListView;
import com.symenix.android.sports.R;
import com.symenix.android.sports.activity.VenueInfoActivity;

public class DoverVenueInfoActivity extends VenueInfoActivity {
    @Override
    protected int getLayoutForVenueInfo() {
        return R.layout.activity_venue_info_dover_speedway;
    }

    @Override
    protected ListView getListView() {
        // The layout must declare lvVenue as a ParallaxListView, or this cast throws
        // ClassCastException.
        ParallaxListView view = (ParallaxListView) findViewById(R.id.lvVenue);
        return view;
    }

    @Override
    protected void setHeaderImage(int resourceID) {
        ParallaxListView view = (ParallaxListView) getListView();

        View header = getLayoutInflater().inflate(R.layout.header_venue_info, null);
        ImageView iv = (ImageView) header.findViewById(R.id.ivVenue);

        if (iv != null) {
            if (resourceID == -1) {
                // -1 as the image identifier means the image is not to be displayed
                iv.setVisibility(View.GONE);
            } else if (resourceID > 0) {
                iv.setImageResource(resourceID);
                // The header is attached only when a drawable was resolved; for 0 or -1 the list
                // has no header.
                view.addParallaxedHeaderView(header, null, false);
            }
        }
    }
}
