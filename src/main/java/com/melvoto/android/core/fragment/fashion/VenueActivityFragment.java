/*
 * Shows one venue from a bundle that arrives after the views exist. onCreateView inflates the
 * layout, keeps the text views and hides the map button. onActivityCreated passes the bundle to
 * showVenue, which fills the texts and shows the button only when both coordinates parse. A tap on
 * the button starts MapActivity with the parsed position and the name.
 */
package com.melvoto.android.core.fragment.fashion;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.winterwonderland.MapActivity;

/**
 * Shows a fashion venue: its name and address, and a button that opens the venue on the map. The
 * hosting VenueActivity hands the venue over through onActivityCreated, in a bundle with the keys
 * venue_name, latitude, longitude (as text), venue_address1 and venue_address2.
 */
public class VenueActivityFragment extends Fragment
{
    private TextView mNameView;
    private TextView mAddress1View;
    private TextView mAddress2View;
    private View mMapButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_venue, container, false);

        mNameView = (TextView) view.findViewById(R.id.venueName);
        mAddress1View = (TextView) view.findViewById(R.id.venueAddress1);
        mAddress2View = (TextView) view.findViewById(R.id.venueAddress2);
        mMapButton = view.findViewById(R.id.venueMapButton);
        // The button stays hidden unless showVenue finds two parseable coordinates, so a venue
        // without a position never offers the map.
        mMapButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The system passes its saved state here too; only a bundle holding a venue is shown.
        if (savedInstanceState != null && savedInstanceState.containsKey("venue_name") && mNameView != null)
        {
            // Runs only after onCreateView has set the views; the null check on mNameView keeps
            // showVenue from writing to unset fields.
            showVenue(savedInstanceState);
        }
    }

    private void showVenue(Bundle venue)
    {
        final String name = venue.getString("venue_name");
        mNameView.setText(name);
        mAddress1View.setText(venue.getString("venue_address1"));
        mAddress2View.setText(venue.getString("venue_address2"));

        // Coordinates arrive as text; a missing or empty value for either one skips the button.
        String latitude = venue.getString("latitude");
        String longitude = venue.getString("longitude");
        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude))
        {
            try
            {
                // Both values are parsed before the button is made visible, so text such as "abc"
                // throws here, gets logged and leaves the button hidden.
                final double lat = Double.parseDouble(latitude);
                final double lng = Double.parseDouble(longitude);

                mMapButton.setVisibility(View.VISIBLE);
                mMapButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The listener uses the final lat, lng and name captured from this
                        // showVenue call.
                        Intent intent = new Intent(getActivity(), MapActivity.class);
                        intent.putExtra("lat", lat);
                        intent.putExtra("long", lng);
                        intent.putExtra("name", name);
                        startActivity(intent);
                    }
                });
            }
            catch (NumberFormatException e)
            {
                Logger.logException(e);
            }
        }
    }
}
