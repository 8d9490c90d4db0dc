/*
 * Shows a scheduled-events feed read from the list content provider, in one of two modes set by
 * the loaded config's type. In type 0, rows can be narrowed to one session, given by a start/end
 * pair taken from the fragment arguments or from stored preferences, and a header appears wherever
 * the session changes. In any other type, every row of the group is listed, with a header wherever
 * the day-and-location text changes. The filter menu item runs FilterPopupTask, which collects the
 * distinct session pairs off the main thread and then shows a popup. Picking a row stores the pair
 * and restarts the loader, so the selection string is rebuilt with the new bounds.
 */
package com.melvoto.android.core.fragment.cuisine;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.config.ConfigLoader;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.cuisine.EventActivity;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.bll.cuisine.EventScheduleFeedManager;
import com.melvoto.android.core.config.fragment.EventScheduleFragmentConfig;
import com.melvoto.android.core.db.PreferencesManager;
import com.melvoto.android.core.fragment.ListGridFragment;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.provider.ListProvider;
import com.melvoto.android.core.sal.feed.cuisine.Event;
import com.melvoto.android.core.ui.ModelType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class EventScheduleFeedFragment extends ListGridFragment {
    /**
     * Static, so it is loaded once and then shared by every instance. Its type, zero or not, picks
     * the projection, selection, sort order, menu, click handling and header binding used below.
     */
    static private EventScheduleFragmentConfig mConfig;
    /**
     * Distinct session pairs, with the start at [i][0] and the end at [i][1]. getSessions fills it
     * on a background thread and the popup reads it on the main thread. Popup position p maps to
     * row p-1 because position 0 is "All Sessions".
     */
    private long[][]mTimesArr;
    /**
     * A value of 0 in either bound means no session filter is applied.
     */
    private long mSessionStartTime = 0;
    private long mSessionEndTime = 0;
    /**
     * Preference file and keys under which the chosen session pair is kept, so a later instance
     * can restore it in onCreate.
     */
    private String mPrefFile = "user";
    private String mPrefKey1 = "eventschedulesessionstart";
    private String mPrefKey2 = "eventschedulesessionend";

    public EventScheduleFeedFragment()
    {
        mLogTag = "EVENTS_LIST";
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // The config is loaded before super.onCreate, so any overridden getter the base class
        // calls during its own onCreate already sees it.
        if(mConfig == null)
            mConfig = ConfigLoader.getConfigObject(getActivity(), R.raw.fragment_event_schedule_feed_config, EventScheduleFragmentConfig.class);
        super.onCreate(savedInstanceState);

        // See if we were passed in data.
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            try
            {
                // Missing keys default to 0, which then falls through to the stored preferences
                // below.
                mSessionStartTime = bundle.getLong("data", 0);
                mSessionEndTime = bundle.getLong("data2", 0);
            }
            catch (Exception e)
            {
                Logger.e("Error obtaining chef object from the parcel.");
            }
        }

        // If either bound is still 0, both bounds are replaced by the stored pair.
        if(mSessionStartTime == 0 || mSessionEndTime == 0) {
            Map<String, Long> map = PreferencesManager.Instance.retrieveValueList(Long.class, mPrefFile, new String[]{mPrefKey1, mPrefKey2});
            mSessionStartTime = map.get(mPrefKey1).longValue();
            mSessionEndTime = map.get(mPrefKey2).longValue();
        }
    }

    @Override
    public EventScheduleFeedManager getFeedManager() {
        // With no config, the type-0 manager instance is used.
        return EventScheduleFeedManager.getInstance(mConfig == null ? 0 : mConfig.getType());
    }

    @Override
    public int getLoaderId() {
        return StatsBaseFragment.LoaderID.EventScheduleFeed.getValue();
    }

    @Override
    public AdDestination getAdDestination() {
        return AdDestination.EventScheduleFeed;
    }

    @Override
    protected String[] getFeedProjectionColumns() {
        // Non-zero types project date_1 and sub_title, which bindViewType1 reads. Type 0 projects
        // date_3 and date_4, which bindViewType0 compares between adjacent rows.
        return mConfig != null && mConfig.getType() != 0 ? new String[]{"_id", "model_def_id", "feed_item_id", "feed_item_date_1_ms", "sub_title", "json"} : new String[]{"_id", "model_def_id", "feed_item_id", "feed_item_date_3_ms", "feed_item_date_4_ms", "json"};
    }

    @Override
    protected String getFeedSelectionColumns() {
        // Non-zero types ignore the session bounds and show the whole group.
        if(mConfig != null && mConfig.getType() != 0)
            return "group_type" + " = " + String.valueOf(getFeedManager().getFeedGroupType().getValue());

        // Values are written straight into the SQL text, which is why getFeedSelectionArgs returns
        // null. For example, group type 5 with start 1000 and end 2000 gives "group_type=5 AND
        // feed_item_date_3_ms=1000 AND feed_item_date_4_ms=2000".
        return (mSessionStartTime > 0 && mSessionEndTime > 0)
                ? String.format("%s=%d AND %s=%d AND %s=%d",
                "group_type", getFeedManager().getFeedGroupType().getValue(),
                    "feed_item_date_3_ms", mSessionStartTime,
                    "feed_item_date_4_ms", mSessionEndTime
                )
                : "group_type" + " = " + String.valueOf(getFeedManager().getFeedGroupType().getValue());
    }

    @Override
    protected String[] getFeedSelectionArgs() {
        return null;
    }

    @Override
    protected int getFeedAutoRefreshInterval() {
        return Config.Instance.getConfigIntVal(ConfigValue.CuisineFeedAutoRefreshInterval);
    }

    @Override
    protected String getFeedSortColumns() {
        // Type 0 headers are decided by comparing each row with the one before it. A session
        // header therefore appears at every point in this ordering where the session pair changes
        // from the previous row.
        return mConfig != null && mConfig.getType() != 0?"feed_item_date_3_ms ASC, sub_title DESC, feed_item_date_1_ms ASC" : "feed_item_date_1_ms,title";
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The list view comes from the team roster layout under the id teamRoster.
        View view = inflater.inflate(R.layout.fragment_teamroster, container, false);

        mListView = (ListView) view.findViewById(R.id.teamRoster);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        // restartLoader drops any earlier loader with this id, so the data is queried again with
        // the current selection.
        getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, EventScheduleFeedFragment.this);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Non-zero types use the base menu. In type 0, all three items are removed while loading.
        // Otherwise only one of filter and clear-filter is kept: clear-filter when a session is
        // set, filter when it is not.
        if (mConfig != null && mConfig.getType() != 0)
            super.onCreateOptionsMenu(menu, inflater);

        else {
            inflater.inflate(R.menu.menu_event_schedule, menu);
            if (isLoading()) {
                menu.removeItem(R.id.action_refresh);
                menu.removeItem(R.id.action_clear_filter);
                menu.removeItem(R.id.action_filter);
            } else
                menu.removeItem((mSessionStartTime > 0 && mSessionEndTime > 0) ? R.id.action_filter : R.id.action_clear_filter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        if(item.getItemId() == R.id.action_clear_filter || item.getItemId() == R.id.action_filter)
        {
            // Both items open the same popup, anchored to a view looked up in the activity layout.
            // doInBackground ignores the Boolean argument.
            new FilterPopupTask(getActivity().findViewById(R.id.filterAnchor)).execute(new Boolean[]{true});
            if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
                AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_EVENT_SCHEDULE_FILTER);
        }
        else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In non-zero types, clicking a row does nothing. In type 0, Event and Talent rows open
        // EventActivity, and other rows go to the base handler.
        if(mConfig == null || mConfig.getType() == 0) {
            EventViewHolder holder = (EventViewHolder) view.getTag();
            if (holder.getModelType() == ModelType.Event || holder.getModelType() == ModelType.Talent)
                onEventClicked(holder);

            else
                super.onItemClick(parent, view, position, id);
        }
    }

    @Override
    protected CursorAdapter getListAdapter()
    {
        // The adapter starts with no cursor; the loader supplies one later.
        return new EventJsonCursorAdapter(getActivity(), null, 0);
    }

    @Override
    protected int getEdgeScrollThreshold()
    {
        return -1;
    }

    @Override
    protected Event createModelFromJson(ModelType type, FeedManager.FeedGroupType groupType, String json) throws JsonSyntaxException
    {
        // Type and group type are ignored; every row is read as an Event.
        return new Gson().fromJson(json, Event.class);
    }

    private void onEventClicked(EventViewHolder holder)
    {
        Intent intent = new Intent(getActivity(), EventActivity.class);
        // The Event is passed under "parceldata". Without one, EventActivity is started with no
        // extra.
        if(holder.mEvent != null)
            intent.putExtra("parceldata", holder.mEvent);
        startActivity(intent);
    }

    /**
     * Collects session pairs in doInBackground, then shows the popup in onPostExecute only if the
     * fragment is still added, since the popup needs the activity.
     */
    protected class FilterPopupTask extends AsyncTask<Boolean, Void, Boolean>
    {
        private View mAnchorView;
        /**
         * The popup row checked at first. It stays 0, "All Sessions", unless a loaded pair equals
         * the current bounds.
         */
        private int mSelection = 0;

        public FilterPopupTask(View view) {
            mAnchorView = view;
        }

        @Override
        protected Boolean doInBackground(Boolean... data)
        {
            Thread.currentThread().setName("FilterPopupAsyncTask");

            // get all sessions
            getSessions();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean status)
        {
            if(isAdded()) {
                launchPopupWindow();
            }

        }

        @Override
        protected void onCancelled()
        {

        }

        private void getSessions() {
            ContentResolver cr = CoreApplication.getInstance().getApplicationContext().getContentResolver();
            Uri uri = ListProvider.getContentUri();
            String[] projection = new String[]{"_id", "feed_item_date_3_ms", "feed_item_date_4_ms"};
            // The GROUP BY is written into the selection string so each distinct start/end pair
            // comes back once, and null or zero times are excluded. For example, rows (100,200),
            // (100,200) and (300,400) yield two pairs, ordered by start and then end.
            String selection = String.format("%s=%s AND %s NOT NULL AND %s NOT NULL AND %s <> 0 AND %s <> 0 GROUP BY %s,%s",
                    "group_type", String.valueOf(getFeedManager().getFeedGroupType().getValue()),
                    "feed_item_date_3_ms", "feed_item_date_4_ms",
                    "feed_item_date_3_ms", "feed_item_date_4_ms",
                    "feed_item_date_3_ms", "feed_item_date_4_ms");
            String[] selectionArgs = null;
            String sortOrder = String.format("%s,%s", "feed_item_date_3_ms", "feed_item_date_4_ms");
            Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);

            try
            {
                // Reset first so a stale array is not kept. If no row comes back it stays null and
                // the popup adapter reports zero rows.
                mTimesArr = null;
                // The first pass counts the qualifying rows so the array can be sized exactly, and
                // the second pass fills it. Both passes use the same > 0 test so the count and the
                // fill agree.
                if (cursor.moveToFirst()) {
                    int cnt = 0;
                    do {
                        if(cursor.getLong(cursor.getColumnIndex("feed_item_date_3_ms")) > 0 &&
                                cursor.getLong(cursor.getColumnIndex("feed_item_date_4_ms")) > 0)
                            cnt++;
                    } while (cursor.moveToNext());

                    mTimesArr = new long[cnt][2];
                    cnt = 0;
                    cursor.moveToFirst();
                    do {
                        if(cursor.getLong(cursor.getColumnIndex("feed_item_date_3_ms")) > 0 &&
                                cursor.getLong(cursor.getColumnIndex("feed_item_date_4_ms")) > 0) {
                            mTimesArr[cnt][0] = cursor.getLong(cursor.getColumnIndex("feed_item_date_3_ms"));
                            mTimesArr[cnt][1] = cursor.getLong(cursor.getColumnIndex("feed_item_date_4_ms"));

                            // set selection
                            if(mTimesArr[cnt][0] == mSessionStartTime && mTimesArr[cnt][1] == mSessionEndTime)
                                mSelection = cnt + 1;

                            cnt++;
                        }
                    } while (cursor.moveToNext());
                }
            }
            catch (Exception e) {
                // On an exception, mTimesArr keeps whatever was set before the failure.
                Logger.logException(mLogTag, e);
            }
            finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        private void launchPopupWindow() {
            // We need to get the instance of the LayoutInflater
            final PopupWindow popupWindow = new PopupWindow(getActivity());
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.popup_event_schedule_filter, null);
            popupWindow.setContentView(popupView);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable, so the popup takes input while shown.
            popupWindow.setFocusable(true);

            ListView lv = (ListView)popupView.findViewById(R.id.lvFilter);
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setAdapter(new FilterAdapter(getActivity()));
            // Marks the current session, or "All Sessions", as checked in single-choice mode.
            lv.setItemChecked(mSelection, true);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Position 0 clears the filter. Any other position takes pair position-1, so
                    // position 1 selects mTimesArr[0].
                    if(position == 0) {
                        mSessionStartTime = 0;
                        mSessionEndTime = 0;
                    }
                    else {
                        mSessionStartTime = mTimesArr[position - 1][0];
                        mSessionEndTime = mTimesArr[position - 1][1];
                    }

                    // Zeros are stored for "All Sessions", so a later onCreate also finds no
                    // filter.
                    Map<String, Long> map = new HashMap<String, Long>();
                    map.put(mPrefKey1, mSessionStartTime);
                    map.put(mPrefKey2, mSessionEndTime);
                    PreferencesManager.Instance.storeKeyValueList(Long.class, mPrefFile, map);

                    // Views are touched only while attached. The list scrolls to the top, the old
                    // cursor is dropped, and the loader restarts so getFeedSelectionColumns uses
                    // the new pair. The menu is invalidated so filter and clear-filter swap.
                    if(isAdded()) {
                        mListView.smoothScrollToPosition(0);
                        mAdapter.swapCursor(null);
                        getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, EventScheduleFeedFragment.this);
                        getActivity().invalidateOptionsMenu();
                    }
                    // The popup is dismissed whether or not the fragment is still added.
                    popupWindow.dismiss();
                }
            });

            // Display the popup
            popupWindow.showAsDropDown(mAnchorView);

        }

        class FilterAdapter extends BaseAdapter
        {

            private Context mCtxt;

            public FilterAdapter(Context ctx)
            {
                mCtxt = ctx;
            }

            /**
             * Rows are recycled through convertView. Row 0 shows the "All Sessions" string, which
             * is empty when the fragment is detached because getString needs an attached fragment;
             * other rows show the formatted range of pair position-1.
             */
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = convertView;
                if(v == null)
                {
                    // New view requested, get one.
                    LayoutInflater vi = (LayoutInflater) mCtxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row_event_schedule_filter, null);
                }

                TextView filterText = (TextView) v.findViewById(R.id.tvFilter);
                if(position == 0)
                    WidgetHelper.setSafeText(filterText, (isAdded()) ? getString(R.string.All_Sessions): "");
                else
                    WidgetHelper.setSafeText(filterText, DateTimeHelper.getEventScheduleTimeStrLong(new Date(mTimesArr[position-1][0]), new Date(mTimesArr[position-1][1])));
                return v;
            }

            @Override
            public int getCount()
            {
                // One more than the number of pairs, to make room for the "All Sessions" row. For
                // example, 3 pairs give 4 rows.
                return (mTimesArr == null) ? 0 : mTimesArr.length + 1;
            }

            @Override
            public Object getItem(int position)
            {
                // The popup click handler uses only the position, not the item or its id.
                return null;
            }

            @Override
            public long getItemId(int position)
            {
                return 0;
            }
        }
    }

    /**
     * Holds the deserialized Event and, in type 0, the session header text for its row.
     */
    protected class EventViewHolder extends ViewHolder
    {
        protected Event mEvent;
        protected String mSession;

        protected EventViewHolder()
        {
            super();
        }

        public void setEvent(Event event) {
            mEvent = event;
            if (mConfig != null && mConfig.getType() != 0) {
                if(model != null) {
                }
            }
            else {
                // In type 0, the subtitle is the location and the time joined by a newline only
                // when both are non-empty. For example, location "Hall A" with time T gives "Hall
                // A\nT", and an empty location gives just "T".
                if(model != null) {
                    String time = DateTimeHelper.getEventScheduleTimeStr(event.getEventStarttime(), event.getEventEndtime());
                    model.subtitle = String.format("%s%s%s", (TextUtils.isEmpty(event.getLocation())?"":event.getLocation()), (TextUtils.isEmpty(event.getLocation()) || TextUtils.isEmpty(time)? "": "\n"), (TextUtils.isEmpty(time)? "": time));
                }
                // Session header text, later compared nowhere; bindViewType0 shows it whenever the
                // session pair differs from the previous row.
                mSession = DateTimeHelper.getEventScheduleTimeStrLong(event.getSessionStartTime(), event.getSessionEndTime());
            }

        }

        public Event getEvent() {
            return mEvent;
        }

        public String getSession() {
            return mSession;
        }
    }

    protected class EventJsonCursorAdapter extends JsonCursorAdapter
    {
        public EventJsonCursorAdapter(Context context, Cursor c, int flags)
        {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context ctx, Cursor cursor)
        {
            // Base binding runs first, then the header logic for the config type.
            super.bindView(view, ctx, cursor);
            if(mConfig != null && mConfig.getType() != 0) {
                bindViewType1(view, ctx, cursor);
            }
            else {
                bindViewType0(view, ctx, cursor);
            }
        }

        @Override
        protected ViewHolder getViewHolder(View view)
        {
            // A view whose tag is not yet set gets a fresh holder.
            ViewHolder viewHolder = (EventViewHolder) view.getTag();

            if (viewHolder == null)
            {
                // Create a new view holder
                viewHolder = new EventViewHolder();
            }

            return viewHolder;
        }

        @Override
        protected int getLayoutForModel(ModelType type, Cursor cursor)
        {
            // Event and Talent rows share the schedule block layout, which holds the header views.
            return (type == ModelType.Event || type == ModelType.Talent) ? R.layout.feed_event_schedule_block:
                    super.getLayoutForModel(type, cursor);
        }

        @Override
        protected Event instantiateModel(Cursor cursor, ViewHolder holder, String json)
        {
            Event event = null;
            try {
                // Any failure while deserializing, casting the holder or setting the event is
                // logged, and null is returned.
                event = (Event) super.instantiateModel(cursor, holder, json);
                EventViewHolder eventHolder = (EventViewHolder)holder;
                eventHolder.setEvent(event);
            }
            catch (Exception e)
            {
                Logger.e("Unknown Exception while de-serializing Event json.");
                Logger.logException(e);
                event = null;
            }
            return event;
        }

        @Override
        protected void bindImageViews(View view, ViewHolder holder)
        {
            holder.setImageViews(new ImageView[] {(ImageView) view.findViewById(R.id.mainImage)});
        }

        @Override
        protected boolean bindModelDefinitionSpecificFields(View view, ViewHolder viewHolder, boolean oddRow, int sourceId)
        {
            // Events only bind their image here.
            if((viewHolder != null) && (viewHolder.getModelType() == ModelType.Event))
            {
                return bindModelImage(viewHolder);
            }
            else
            {
                return super.bindModelDefinitionSpecificFields(view, viewHolder, oddRow, sourceId);
            }
        }

        private void bindViewType0(View view, Context ctx, Cursor cursor)
        {
            EventViewHolder holder = (EventViewHolder) getViewHolder(view);
            View v = view.findViewById(R.id.headerLayout);
            v.setVisibility((TextUtils.isEmpty(holder.getSession()))?View.GONE:View.VISIBLE);

            long currStartTime = cursor.getLong(cursor.getColumnIndex("feed_item_date_3_ms"));
            long currEndTime = cursor.getLong(cursor.getColumnIndex("feed_item_date_4_ms"));

            int currentIndex = cursor.getPosition();
            // A header shows on the first row and wherever the session pair differs from the
            // previous row. For example, pairs A, A, B give headers on rows 0 and 2.
            boolean addHeaders = (currentIndex == 0);
            long prevStartTime, prevEndTime;

            try
            {
                // The adapter's own cursor is moved, so it must be stepped back forward to keep
                // the current position for any later reads.
                if(!addHeaders && cursor.moveToPrevious())
                {
                    prevStartTime = cursor.getLong(cursor.getColumnIndex("feed_item_date_3_ms"));
                    prevEndTime = cursor.getLong(cursor.getColumnIndex("feed_item_date_4_ms"));

                    addHeaders = ((prevStartTime != currStartTime) || (prevEndTime != currEndTime));
                    cursor.moveToNext();   // Fast forward back to the current position
                }
                else if(!addHeaders)
                {
                    // Error
                    Logger.e(String.format("Error moving cursor to pos: %d", currentIndex-1));

                    // On the safe side, add a header line
                    addHeaders = true;
                }
            }
            catch(Exception e)
            {
                Logger.logException(e);
                addHeaders = true;
            }

            view.findViewById(R.id.headerLayout).setVisibility(addHeaders ? View.VISIBLE : View.GONE);
            if(addHeaders)
                WidgetHelper.setSafeText((TextView) view.findViewById(R.id.header), holder.getSession());
        }

        private void bindViewType1(View view, Context ctx, Cursor cursor)
        {
            EventViewHolder viewHolder = (EventViewHolder) getViewHolder(view);
            View v = view.findViewById(R.id.headerLayout);

            // Layouts without headerLayout, such as those of non-event rows, skip header logic.
            if(v != null) {
                long currStartTime = cursor.getLong(cursor.getColumnIndex("feed_item_date_1_ms"));
                String currLocation = cursor.getString(cursor.getColumnIndex("sub_title"));
                long prevStartTime;
                String prevLocation;

                int currentIndex = cursor.getPosition();

                boolean addHeaders = (currentIndex == 0);
                String configTimeZone = Config.Instance.getConfigStrVal(ConfigValue.EventScheduleTimeZone);
                // Days are computed in the configured time zone, or in the device zone when none
                // is set.
                TimeZone tz = TextUtils.isEmpty(configTimeZone) ? TimeZone.getDefault() : TimeZone.getTimeZone(configTimeZone);

                try
                {
                    if(!addHeaders && cursor.moveToPrevious())
                    {
                        prevStartTime = cursor.getLong(cursor.getColumnIndex("feed_item_date_1_ms"));
                        prevLocation = cursor.getString(cursor.getColumnIndex("sub_title"));

                        if (!addHeaders)
                        {
                            String prevHeader = getHeader(tz, prevStartTime, prevLocation);
                            String currHeader = getHeader(tz, currStartTime, currLocation);
                            // Headers are compared as text, ignoring case. Two adjacent rows share
                            // a header when their starts fall on the same day in tz and their
                            // locations match, or both are null.
                            addHeaders = (prevHeader.compareToIgnoreCase(currHeader) != 0);
                        }
                        cursor.moveToNext();   // Fast forward back to the current position
                    }
                    else if (!addHeaders)
                    {
                        // Error
                        Logger.e(String.format("Error moving cursor to pos: %d", currentIndex - 1));

                        // On the safe side, add a header line
                        addHeaders = true;
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                    addHeaders = true;
                }

                v.setVisibility(addHeaders ? View.VISIBLE : View.GONE);
                if (addHeaders)
                    WidgetHelper.setSafeText((TextView) view.findViewById(R.id.header), getHeader(tz, currStartTime, currLocation));
            }
        }

        private String getHeader(TimeZone tz, long startTime, String location) {
            // Returns the day string built with the pattern "cccc MM/dd", with ", location"
            // appended when a location exists. For example, day string D with location "Hall A"
            // gives "D, Hall A", and a null location gives just "D".
            return String.format("%s%s", DateTimeHelper.getEventDayStr(startTime, tz, "cccc MM/dd"), (location == null)? "" : ", " + location);
        }
    }
}
