/*
 * Shows designer events one per page in a slider, opening on the event whose ID came with the
 * launch. onCreate takes that ID either from a parcelled DesignerEvent extra or from the last
 * segment of a launch URI, and ends the activity with a toast when neither yields one. The
 * SliderActivity overrides then work as a chain: getLoader queries the designer-event feed rows,
 * onLoaderDataAvailable copies their feed IDs into mIDArr and returns the launch ID's position,
 * and getFragmentAt builds a DesignerEventFragment for each stored ID. Up navigation always
 * targets the schedule list URI built from the app scheme.
 */
package com.melvoto.android.core.activity.fashion;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.widget.Toast;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.IntentUri;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.SliderActivity;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.fragment.fashion.DesignerEventFragment;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;
import com.melvoto.android.core.provider.TeamAppProvider;
import com.melvoto.android.core.sal.feed.fashion.DesignerEvent;

public class DesignerEventActivity extends SliderActivity {

    /**
     * ID of the event to open first; it stays 0 when neither launch route supplies one.
     */
    int mObjectID;
    /**
     * Position of mObjectID within mIDArr, found on the last load, or 0 when it was not found.
     */
    int mIndex;
    /**
     * Feed IDs in cursor order, one per page; null before loading, after an empty load and after
     * discardData.
     */
    int[] mIDArr;

    private String mSortBy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent.hasExtra("parceldata")) {
            // When launched from my activity
            try {
                // A wrong type or a null extra throws here and is caught below, leaving mObjectID
                // at 0 so the check after this block closes the activity.
                DesignerEvent obj = (DesignerEvent) intent.getParcelableExtra("parceldata");
                mObjectID = obj.getId();

                mSortBy = intent.getStringExtra("sortedBy");
            } catch (Exception e) {
                Logger.e("Error getting designer event parcelable from the activity intent.");
            }
        } else {
            // When launched from a uri launched activity
            IntentUri intentUri = getIntentUri();
            if (intentUri != null && intentUri.launchedByUri()) {
                try {
                    // When launched from intent
                    mObjectID = Integer.valueOf(intentUri.getLastSegment());
                } catch (NumberFormatException e) {
                    Logger.logException(e);
                }
            }
        }

        // One check covers both launch routes failing; without an ID there is no event to open.
        if (mObjectID == 0) {
            Toast.makeText(this, R.string.designerEvent_load_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                try {
                    Intent upIntent = NavUtils.getParentActivityIntent(this);
                    if (!NavUtils.shouldUpRecreateTask(this, upIntent)) {
                        // This activity is part of this app's task, so simply
                        // navigate up to the logical parent activity.
                        if (upIntent == null) {
                            upIntent = new Intent(Intent.ACTION_VIEW);
                        }
                        upIntent.setData(Uri.parse(String.format("%s://schedulelistfashion", Config.Instance.getConfigStrVal(ConfigValue.AppScheme))));

                        NavUtils.navigateUpTo(this, upIntent);
                    } else {
                        // This activity is not part of this app's task, so build a new
                        // back stack ending at the parent activity.
                        upIntent.setData(Uri.parse(String.format("%s://schedulelistfashion", Config.Instance.getConfigStrVal(ConfigValue.AppScheme))));
                        // Builds a fresh back stack from the manifest parents of upIntent, then
                        // finishes so this screen is not left behind it.
                        TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                        finish();
                    }
                    return true;
                } catch (Exception e) {
                    // An exception leaves the switch without returning, so the item falls through
                    // to the superclass handler.
                    Logger.logException(e);
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getTotalFragmentCount() {
        // No loaded IDs means zero pages.
        return mIDArr == null ? 0 : mIDArr.length;
    }

    @Override
    protected int getSelectedFragmentIndex() {
        return 0;
    }

    @Override
    protected Fragment getFragmentAt(int position) {
        DesignerEventFragment fragment;
        // A position past the loaded IDs yields no fragment rather than an out-of-range read.
        if (mIDArr != null && position < mIDArr.length) {
            fragment = new DesignerEventFragment();

            Bundle b = new Bundle();
            // Each page receives only its event's feed ID under the "data" key.
            b.putInt("data", mIDArr[position]);
            fragment.setArguments(b);
        } else {
            fragment = null;
        }
        return fragment;
    }

    @Override
    protected StatsBaseFragment.LoaderID getFragmentLoaderID() {
        return StatsBaseFragment.LoaderID.DesignerEvent;
    }

    @Override
    protected Loader<Cursor> getLoader(int loaderID, Bundle args) {
        // Read from the intent on every load, so a URI launch, which carries no "sortedBy" extra,
        // gets null here and sorts by title.
        mSortBy = getIntent().getStringExtra("sortedBy");

        String selection = "group_type=?";
        String[] selectionArgs = {
                String.valueOf(FeedManager.FeedGroupType.DesignerEvent.getValue())};

        String sortBy;
        // Only "date", in any letter case, sorts by the first date in milliseconds; any other
        // value or null sorts by title, both ascending and case-insensitive.
        if (mSortBy != null && mSortBy.equalsIgnoreCase("date")) {
            sortBy = "feed_item_date_1_ms COLLATE NOCASE ASC";
        } else {
            sortBy = "title COLLATE NOCASE ASC";
        }

        // Data columns to retrieve
        String[] projection = {
                "_id",
                "feed_item_id",
                "json",
                "feed_item_date_1_ms",
                "feed_item_date_2_ms",};

        // The content URI comes from the DesignerFeed loader ID, and the group_type selection
        // narrows those rows to designer events.
        return new CursorLoader(this, TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.DesignerFeed), projection, selection, selectionArgs, sortBy);
    }

    @Override
    protected int onLoaderDataAvailable(Cursor data) {
        int curIndex = 0;
        // A null or empty cursor clears the IDs and selects page 0.
        if (data == null || data.getCount() == 0) {
            mIDArr = null;

        } else {
            mIDArr = new int[data.getCount()];
            mIndex = 0;
            if (data.moveToFirst()) {
                do {
                    int curFeedID = data.getInt(data.getColumnIndex("feed_item_id"));
                    // For example, feed IDs 12, 7, 30 with mObjectID 7 store {12, 7, 30} and set
                    // mIndex to 1; a missing ID leaves mIndex at 0.
                    if (mObjectID != 0 && curFeedID == mObjectID) {
                        mIndex = curIndex;
                    }

                    mIDArr[curIndex++] = curFeedID;
                } while (data.moveToNext());
            }
            // curIndex has counted every row by now, so it is reset to the matched position before
            // being returned.
            curIndex = mIndex;
        }
        return curIndex;
    }

    @Override
    protected void discardData() {
        // Clearing the IDs makes getTotalFragmentCount report zero pages and getFragmentAt return
        // null.
        mIDArr = null;
    }

    @Override
    protected AdDestination getAdDestination() {
        return AdDestination.DesignFeed;
    }

    @Override
    protected AdPosition getAdPosition() {
        return AdPosition.Bottom;
    }

    @Override
    protected boolean hasNavMenu() {
        return false;
    }

    @Override
    protected boolean hasNavUpButton() {
        return true;
    }
}
