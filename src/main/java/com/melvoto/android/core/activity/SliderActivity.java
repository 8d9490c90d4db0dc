package com.melvoto.android.core.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symenix.android.base.util.IntentUri;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;
import com.melvoto.android.core.provider.ListProvider;
import com.melvoto.android.core.sal.feed.FeedBlockData;
import com.melvoto.android.core.sal.feed.FeedBlockInfoBase;
import com.melvoto.android.core.ui.ModelType;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the detail screens that page sideways through feed items. The pages come from a cursor
 * loader over the local feed table; each page is a fragment made by the subclass.
 * <p>
 * A subclass either supplies the whole paging itself (getLoader, onLoaderDataAvailable,
 * getTotalFragmentCount, getFragmentAt, discardData), or lets this class do it: then the launch
 * intent carries the item ids ("data", an int array), the selected position ("data2") and the feed
 * group types ("data3", an int array); a single item may also come as a parcel ("parceldata") or as
 * the last segment of the launch URI. Each page then gets a fragment from getNewFragment with the
 * arguments "data" (view type of the item's model), "data2" (item id), "parceldata" (the item read
 * back with getModelClass) and "TITLE" (getFragmentTitle, when not empty).
 */
public abstract class SliderActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Ids of the items to page through, in page order; null when the launch gave none.
     */
    protected int[] mObjectIDArr;
    /**
     * Position in mObjectIDArr of the item that was tapped.
     */
    protected int mSelectedIndex;

    /**
     * Feed group types from the launch intent; null when none were given.
     */
    private int[] mGroupTypeValArr;
    /**
     * The item passed as a parcel; used for its page when the local feed no longer holds it.
     */
    private Parcelable mParcelObject;
    /**
     * Page arguments built from the last load, one per entry of mObjectIDArr.
     */
    private Bundle[] mFragmentArgsArr;

    private ViewPager mPager;
    private SliderPagerAdapter mPagerAdapter;
    private boolean mFirstLoadDone = false;
    private int mRestoredIndex = -1;

    private static final String STATE_CURRENT_PAGE = "slider_current_page";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        readLaunchData(getIntent());
        if (savedInstanceState != null)
            mRestoredIndex = savedInstanceState.getInt(STATE_CURRENT_PAGE, -1);

        if (hasNavMenu())
            setContentViewWithNavigationMenu(R.layout.activity_slider);
        else if (hasNavUpButton())
            setContentViewWithUp(R.layout.activity_slider);
        else
            setContentView(R.layout.activity_slider);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new SliderPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        // The loader delivers once the activity starts, so subclasses may finish their own set-up
        // after this call.
        getSupportLoaderManager().initLoader(getFragmentLoaderID().getValue(), null, this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // BaseActivity unregisters in onPause.
        registerForAds(getAdDestination(), getAdPosition());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (mPager != null)
            outState.putInt(STATE_CURRENT_PAGE, mPager.getCurrentItem());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up that a subclass did not handle closes the slider, as no parent activity is declared
        // for it.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //------------------------------------------------------------------------
    // Hooks every slider provides
    //------------------------------------------------------------------------

    /**
     * @return true to show the left navigation menu around the pager.
     */
    protected abstract boolean hasNavMenu();

    /**
     * @return true to show the up button in the action bar (when there is no navigation menu).
     */
    protected abstract boolean hasNavUpButton();

    /**
     * @return the id of the cursor loader in the activity's loader manager.
     */
    protected abstract StatsBaseFragment.LoaderID getFragmentLoaderID();

    /**
     * @return where the banner ads of this screen are registered.
     */
    protected abstract AdDestination getAdDestination();

    /**
     * @return where the banner of this screen is placed.
     */
    protected abstract AdPosition getAdPosition();

    //------------------------------------------------------------------------
    // Paging hooks, done here from the launch ids unless a subclass pages itself
    //------------------------------------------------------------------------

    /**
     * @return the number of pages; 0 until the loader has delivered.
     */
    protected int getTotalFragmentCount()
    {
        return (mFragmentArgsArr == null) ? 0 : mFragmentArgsArr.length;
    }

    /**
     * @return the first page of a subclass that pages itself; the page to open on once the data is
     * there is the one that onLoaderDataAvailable returns.
     */
    protected int getSelectedFragmentIndex()
    {
        return mSelectedIndex;
    }

    /**
     * @param position The page position.
     * @return the fragment for the page; null past the loaded pages.
     */
    protected Fragment getFragmentAt(int position)
    {
        Fragment fragment = null;

        if (mFragmentArgsArr != null && position >= 0 && position < mFragmentArgsArr.length)
        {
            fragment = getNewFragment();
            if (fragment != null)
                fragment.setArguments(mFragmentArgsArr[position]);
        }

        return fragment;
    }

    /**
     * @return a new, empty page fragment; the arguments are set by getFragmentAt.
     */
    protected Fragment getNewFragment()
    {
        return null;
    }

    /**
     * @param cursor The cursor, positioned on the row to read.
     * @return the model class the row's json is read into; it must be Parcelable.
     */
    protected Class getModelClass(Cursor cursor)
    {
        return FeedBlockData.class;
    }

    /**
     * @return the feed group types whose rows are paged; null for any group.
     */
    protected FeedManager.FeedGroupType[] getFeedGroupTypes()
    {
        FeedManager.FeedGroupType[] groupTypes = null;

        if (mGroupTypeValArr != null && mGroupTypeValArr.length != 0)
        {
            groupTypes = new FeedManager.FeedGroupType[mGroupTypeValArr.length];
            for (int i = 0; i < mGroupTypeValArr.length; i++)
                groupTypes[i] = FeedManager.FeedGroupType.fromInt(mGroupTypeValArr[i]);
        }

        return groupTypes;
    }

    /**
     * @param modelDefID The model definition id of a feed row.
     * @return the model type shown for it.
     */
    protected ModelType getModelTypeFromID(int modelDefID)
    {
        return ModelType.fromInt(modelDefID);
    }

    /**
     * @param modelType The model type of a page.
     * @return the title handed to the page; null or empty for none.
     */
    protected String getFragmentTitle(ModelType modelType)
    {
        return null;
    }

    /**
     * Makes the loader of the paged rows: the rows of the launch ids within the feed group types.
     * @param id The loader id.
     * @param bundle The loader arguments.
     * @return the loader; null when there is nothing to load.
     */
    protected Loader<Cursor> getLoader(int id, Bundle bundle)
    {
        if (mObjectIDArr == null || mObjectIDArr.length == 0)
            return null;

        List<String> selectionArgs = new ArrayList<String>();
        StringBuilder selection = new StringBuilder("feed_item_id IN (");
        for (int i = 0; i < mObjectIDArr.length; i++)
        {
            selection.append(i == 0 ? "?" : ",?");
            selectionArgs.add(String.valueOf(mObjectIDArr[i]));
        }
        selection.append(")");

        FeedManager.FeedGroupType[] groupTypes = getFeedGroupTypes();
        if (groupTypes != null && groupTypes.length != 0)
        {
            selection.append(" AND group_type IN (");
            for (int i = 0; i < groupTypes.length; i++)
            {
                selection.append(i == 0 ? "?" : ",?");
                selectionArgs.add(String.valueOf(groupTypes[i].getValue()));
            }
            selection.append(")");
        }

        String[] projection = new String[] { "_id",
                                             "feed_item_id",
                                             "model_def_id",
                                             "group_type",
                                             "json" };

        return new CursorLoader(this, ListProvider.getContentUri(), projection, selection.toString(),
                                selectionArgs.toArray(new String[selectionArgs.size()]), null);
    }

    /**
     * Reads the loaded rows into the page arguments, in the order of the launch ids. An id whose
     * row is missing gets only its id (and the launch parcel, when it is that item), so its page
     * can still look it up itself.
     * @param data The loaded rows.
     * @return the page to show: the tapped item's position.
     */
    protected int onLoaderDataAvailable(Cursor data)
    {
        if (mObjectIDArr == null)
        {
            mFragmentArgsArr = null;
            return 0;
        }

        Bundle[] argsArr = new Bundle[mObjectIDArr.length];
        Gson gson = new GsonBuilder().create();

        if (data != null && data.moveToFirst())
        {
            do
            {
                int feedItemId = data.getInt(data.getColumnIndex("feed_item_id"));
                for (int i = 0; i < mObjectIDArr.length; i++)
                {
                    // The first row of an id wins when the item sits in several feeds.
                    if (mObjectIDArr[i] == feedItemId && argsArr[i] == null)
                    {
                        argsArr[i] = getPageArgs(gson, data, feedItemId);
                    }
                }
            } while (data.moveToNext());
        }

        for (int i = 0; i < argsArr.length; i++)
        {
            if (argsArr[i] == null)
            {
                argsArr[i] = new Bundle();
                argsArr[i].putInt(EXTRA_DATA2, mObjectIDArr[i]);
                if (mParcelObject != null && mObjectIDArr.length == 1)
                    argsArr[i].putParcelable(EXTRA_PARCEL, mParcelObject);
            }
        }

        mFragmentArgsArr = argsArr;

        return mSelectedIndex;
    }

    /**
     * Discards the data read from the last load.
     */
    protected void discardData()
    {
        mFragmentArgsArr = null;
    }

    //------------------------------------------------------------------------
    // LoaderCallbacks
    //------------------------------------------------------------------------

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
    {
        return getLoader(id, bundle);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        int selectedIndex = onLoaderDataAvailable(data);
        if (mRestoredIndex >= 0)
            selectedIndex = mRestoredIndex;
        mPagerAdapter.notifyDataSetChanged();

        // Only the first load moves the pager; later reloads keep the page the user is on.
        if (!mFirstLoadDone)
        {
            mFirstLoadDone = true;
            if (selectedIndex > 0 && selectedIndex < getTotalFragmentCount())
                mPager.setCurrentItem(selectedIndex, false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        discardData();
        mPagerAdapter.notifyDataSetChanged();
    }

    //------------------------------------------------------------------------
    // Helpers
    //------------------------------------------------------------------------

    /**
     * Reads the ids to page through from the launch intent: an id array, a parcel, or the last
     * segment of the launch URI.
     */
    private void readLaunchData(Intent intent)
    {
        if (intent == null)
            return;

        if (intent.hasExtra(EXTRA_DATA))
        {
            mObjectIDArr = intent.getIntArrayExtra(EXTRA_DATA);
            mSelectedIndex = intent.getIntExtra(EXTRA_DATA2, 0);
            mGroupTypeValArr = intent.getIntArrayExtra(EXTRA_DATA3);
        }
        else if (intent.hasExtra(EXTRA_PARCEL))
        {
            try
            {
                intent.setExtrasClassLoader(getClassLoader());
                mParcelObject = intent.getParcelableExtra(EXTRA_PARCEL);
                if (mParcelObject instanceof FeedBlockInfoBase)
                    mObjectIDArr = new int[] { ((FeedBlockInfoBase) mParcelObject).getId() };
            }
            catch (Exception ex)
            {
                Logger.e("Error getting the parcelable from the activity intent.");
            }
        }
        else
        {
            IntentUri uri = getIntentUri();
            if (uri != null && uri.launchedByUri())
            {
                try
                {
                    mObjectIDArr = new int[] { Integer.valueOf(uri.getLastSegment()) };
                }
                catch (NumberFormatException ex)
                {
                    Logger.logException(ex);
                }
            }
        }
    }

    /**
     * Builds the arguments of the page showing the cursor's current row.
     */
    private Bundle getPageArgs(Gson gson, Cursor data, int feedItemId)
    {
        Bundle args = new Bundle();
        ModelType modelType = getModelTypeFromID(data.getInt(data.getColumnIndex("model_def_id")));

        args.putInt(EXTRA_DATA, modelType.getViewType());
        args.putInt(EXTRA_DATA2, feedItemId);

        try
        {
            Object model = gson.fromJson(data.getString(data.getColumnIndex("json")), getModelClass(data));
            if (model instanceof Parcelable)
                args.putParcelable(EXTRA_PARCEL, (Parcelable) model);
        }
        catch (Exception ex)
        {
            Logger.e(String.format("Error reading feed item %d for the slider.", feedItemId));
            Logger.logException(ex);
        }

        String title = getFragmentTitle(modelType);
        if (!TextUtils.isEmpty(title))
            args.putString(EXTRA_TITLE, title);

        return args;
    }

    /**
     * Pager of the slider's pages; pages are rebuilt whenever the data changes.
     */
    private class SliderPagerAdapter extends FragmentStatePagerAdapter
    {
        public SliderPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            return getFragmentAt(position);
        }

        @Override
        public int getCount()
        {
            return getTotalFragmentCount();
        }

        @Override
        public int getItemPosition(Object object)
        {
            return PagerAdapter.POSITION_NONE;
        }
    }
}
