/*
 * Reads the attraction id once in onCreate through getAttractionId and closes the screen when it
 * is 0. Otherwise, on a fresh start only, it hands the id to a new Attractions fragment in the
 * shared fragment host layout. The bottom banner is registered on every resume, and up simply
 * finishes.
 */
package com.melvoto.android.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.Toast;

import com.symenix.android.base.util.IntentUri;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.fragment.winterwonderland.Attractions;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;
import com.melvoto.android.core.sal.feed.FeedBlockInfoBase;
import com.melvoto.android.core.ui.ModelType;

/**
 * Shows one attraction of the schedule in the Attractions fragment, which reads it from the local
 * feed. The attraction comes as a parcel ("parceldata") or as the last segment of the launch URI;
 * without one the screen closes with an error.
 */
public class AttractionActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentViewWithUp(R.layout.activity_fragment_host);

        int attractionId = getAttractionId(getIntent());
        // 0 is the single "no attraction" value: a missing extra, a parcel of another type, a
        // parcel that throws while being read, or a non-numeric last URI segment all end here.
        if (attractionId == 0)
        {
            Toast.makeText(this, R.string.attraction_load_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // After recreation the fragment manager restores the fragment with its arguments, so
        // adding another here would stack a second copy in the container.
        if (savedInstanceState == null)
        {
            Bundle args = new Bundle();
            // The fragment reads which model type to show from EXTRA_DATA and which attraction
            // from EXTRA_DATA2.
            args.putInt(EXTRA_DATA, ModelType.Attraction.getViewType());
            args.putInt(EXTRA_DATA2, attractionId);
            args.putString(EXTRA_TITLE, getString(R.string.attraction));

            Fragment fragment = new Attractions();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainter, fragment).commit();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        registerForAds(AdDestination.DesignFeed, AdPosition.Bottom);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return the id of the attraction to show; 0 when the launch gave none.
     */
    private int getAttractionId(Intent intent)
    {
        int attractionId = 0;

        // A parcel extra takes precedence: the URI is consulted only when no parcel is present, so
        // an unreadable parcel does not fall back to the URI.
        if (intent != null && intent.hasExtra(EXTRA_PARCEL))
        {
            try
            {
                Parcelable attraction = intent.getParcelableExtra(EXTRA_PARCEL);
                if (attraction instanceof FeedBlockInfoBase)
                    attractionId = ((FeedBlockInfoBase) attraction).getId();
            }
            catch (Exception ex)
            {
                Logger.e("Error getting attraction parcelable from the activity intent.");
            }
        }
        else
        {
            IntentUri uri = getIntentUri();
            if (uri != null && uri.launchedByUri())
            {
                try
                {
                    // For example, a last segment of "42" gives 42, while "abc" throws, is logged
                    // and leaves the id at 0.
                    attractionId = Integer.valueOf(uri.getLastSegment());
                }
                catch (NumberFormatException ex)
                {
                    Logger.logException(ex);
                }
            }
        }

        return attractionId;
    }
}
