/*
 * Opens the venue screen: it copies the venue name, coordinates and two address lines from the
 * launch extras into a new Bundle and passes it to the VenueActivityFragment found under
 * venue_container. The hand-off runs only on a fresh start, not when the activity is recreated
 * from saved state.
 */
package com.melvoto.android.core.activity.fashion;

import android.os.Bundle;

import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.BaseActivity;
import com.melvoto.android.core.fragment.fashion.VenueActivityFragment;

public class VenueActivity extends BaseActivity {

	private VenueActivityFragment venueFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_venue);

		// The launch intent must carry extras; any key missing from them is copied as null.
		Bundle extras = getIntent().getExtras();
		Bundle newBundle = new Bundle();
		newBundle.putString("venue_name", extras.getString("venue_name"));
		newBundle.putString("latitude", extras.getString("latitude"));
		newBundle.putString("longitude", extras.getString("longitude"));
		newBundle.putString("venue_address1", extras.getString("venue_address1"));
		newBundle.putString("venue_address2", extras.getString("venue_address2"));
		if (savedInstanceState == null) {
			// Pass the venue data to the fragment declared in the layout
			venueFragment = (VenueActivityFragment) getFragmentManager().findFragmentById(R.id.venue_container);
			venueFragment.onActivityCreated(newBundle);
		}

	}
}
