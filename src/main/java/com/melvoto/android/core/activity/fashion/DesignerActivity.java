/*
 * Loads designer rows through a CursorLoader and collects their feed item ids into mIDArr in query
 * order. From these it gives SliderActivity a page count, a fragment for each index and the page
 * of the designer chosen at launch. onCreate resolves that designer's id and closes the screen
 * when none is found. The sort order comes from the "sortedBy" extra, and discardData empties the
 * id list so the count drops to 0.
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
import com.melvoto.android.core.fragment.fashion.DesignerFragment;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;
import com.melvoto.android.core.provider.TeamAppProvider;
import com.melvoto.android.core.sal.feed.fashion.Designer;

/**
 * Swipeable designer pages, one DesignerFragment per feed item id from the provider. It opens
 * either with a Designer parcelable or from a URI whose last path segment is the designer id.
 */
public class DesignerActivity extends SliderActivity
{
    int feedId;
    /**
     * Id of the designer to open first; stays 0 when neither the parcelable nor the URI yields
     * one.
     */
    int mObjectID;
    int mIndex;
    /**
     * Page ids in cursor order; page index n shows the designer at mIDArr[n].
     */
    int[] mIDArr;
    private String mSortBy;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent.hasExtra("parceldata")) {
            try {
                intent.setExtrasClassLoader(this.getClassLoader());
                intent.getIntExtra("myShowAdded", feedId);
                // Read here and again in getLoader, which overwrites it from the same extra.
                mSortBy = intent.getStringExtra("sortedBy");
                Designer data = intent.getParcelableExtra("parceldata");
                // A null parcelable makes getId throw; the catch below logs it and the id stays 0.
                mObjectID = data.getId();
            } catch (Exception ex) {
                Logger.e("Error getting designer parcelable from the activity intent.");
            }
        } else {
            IntentUri intentUri = getIntentUri();
            if (intentUri != null && intentUri.launchedByUri()) {
                try {
                    mObjectID = Integer.valueOf(intentUri.getLastSegment());
                } catch (NumberFormatException e) {
                    Logger.logException(e);
                }
            }
        }

        // 0 serves as the not-found marker, so any path that leaves the id at 0 ends with the
        // toast and finish.
        if (mObjectID == 0) {
            Toast toast = Toast.makeText(this, R.string.designer_load_error, Toast.LENGTH_LONG);
            toast.show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId()== android.R.id.home) {
            try {
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // If this screen must rebuild its parent task, the parent intent is pointed at the
                // "<scheme>://schedulelistfashion" URI, the back stack is started from it and this
                // activity closes.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    upIntent.setData(Uri.parse(String.format("%s://schedulelistfashion", Config.Instance.getConfigStrVal(ConfigValue.AppScheme))));
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                    finish();
                    return true;
                }

                // A missing parent intent is swapped for a bare VIEW intent, so the same URI can
                // still be passed to navigateUpTo.
                if (upIntent == null)
                    upIntent = new Intent(Intent.ACTION_VIEW);

                String schedUri = Config.Instance.getConfigStrVal(ConfigValue.AppScheme);
                upIntent.setData(Uri.parse(String.format("%s://schedulelistfashion", schedUri)));
                NavUtils.navigateUpTo(this, upIntent);

                return true;
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getTotalFragmentCount() {
        return mIDArr == null ? 0 : mIDArr.length;
    }

    @Override
    protected int getSelectedFragmentIndex() {
        return 0;
    }

    @Override
    protected Fragment getFragmentAt(int i) {
        // Returns null for indexes at or past the loaded count, or before any data has loaded;
        // each page gets a new DesignerFragment carrying its id under "data".
        if (mIDArr == null || i >= mIDArr.length)
            return null;

        DesignerFragment designerFragment = new DesignerFragment();
        Bundle args = new Bundle();
        args.putInt("data", mIDArr[i]);
        designerFragment.setArguments(args);

        return designerFragment;
    }

    @Override
    protected StatsBaseFragment.LoaderID getFragmentLoaderID() {
        return StatsBaseFragment.LoaderID.Designer;
    }

    @Override
    protected Loader<Cursor> getLoader(int loaderID, Bundle bundle) {
        String sortOrder = null;
        String filter = null;

        mSortBy = getIntent().getStringExtra("sortedBy");

        // Only the designer feed group is selected; unlike the sort order, the filter does not
        // depend on any extra.
        filter = "group_type=?";

        String[] whereArgs = { String.valueOf(FeedManager.FeedGroupType.Designer.getValue()) };
        // Example: a "sortedBy" of "Date" sorts by feed_item_date_1_ms; a missing extra or "name"
        // sorts by title; both are ascending and ignore case.
        sortOrder = mSortBy != null && mSortBy.equalsIgnoreCase("date") ? "feed_item_date_1_ms COLLATE NOCASE ASC" : "title COLLATE NOCASE ASC";

        String[] feedProjection = { "_id", "feed_item_id",
                "json", "feed_item_date_1_ms",
                "feed_item_date_2_ms"};

        CursorLoader cursorLoader = new CursorLoader(this,
                TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.Designer),
                feedProjection,
                filter,
                whereArgs,
                sortOrder);
        return cursorLoader;
    }

    @Override
    protected int onLoaderDataAvailable(Cursor result) {
        // Example: cursor ids 4, 9, 15 with mObjectID 15 store {4, 9, 15} and return 2; a missing
        // id returns 0, and with duplicates the last matching row's index is returned.
        if(result != null && result.getCount() != 0) {
            mIDArr = new int[result.getCount()];
            mIndex = 0;
            result.moveToFirst();

            int i = 0;

            int id;
            do{
                id = result.getInt(result.getColumnIndex("feed_item_id"));

                if(mObjectID != 0){
                    if(id == mObjectID)
                        mIndex = i;
                }
                mIDArr[i] = id;
                i++;
            } while(result.moveToNext());

        }else{
            // With no rows the ids are cleared, so getTotalFragmentCount reports 0 pages and 0 is
            // returned.
            mIDArr = null;
            return 0;
        }

        return mIndex;
    }

    @Override
    protected void discardData() {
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
