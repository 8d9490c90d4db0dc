/*
 * Shows one designer event read from the local content provider. onCreate takes the int "data"
 * argument and looks up the matching feed row by group type and id. It parses the row's json
 * column with Gson and replaces the event's start and end times with the millisecond date columns.
 * onCreateView then fills the layout and hides each text view whose value is empty. The event has
 * to be loaded before onCreateView runs, because a null event shows only the load error title.
 */
package com.melvoto.android.core.fragment.fashion;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.fashion.VenueActivity;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.provider.TeamAppProvider;
import com.melvoto.android.core.sal.feed.fashion.DesignerEvent;
import com.melvoto.android.core.sal.feed.fashion.Venue;

import java.util.Date;

/**
 * Shows one designer event of the fashion schedule: its title, time, venue, catwalk and sponsor.
 * The event is read from the local feed by the id in the "data" argument. A tap on the venue opens
 * the event's first venue in VenueActivity.
 */
public class DesignerEventFragment extends Fragment
{
    /**
     * Set only in onCreate, and stays null when there are no arguments, no matching row or nothing
     * could be parsed.
     */
    private DesignerEvent mEvent;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Bundle.getInt gives 0 for a missing "data" key, so without that key the query looks for
        // id 0.
        if (args != null)
            mEvent = getObjectFromDB(args.getInt("data"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_designer_event, container, false);

        if (mEvent != null)
        {
            String time = null;
            // Without a start time, time stays null and setText hides the time view.
            if (mEvent.getEventStarttime() != null)
                time = DateTimeHelper.getEventScheduleTimeStrLong(mEvent.getEventStarttime(), mEvent.getEventEndtime());

            String venue = Venue.getCSV(mEvent.getVenue());
            // Falls back to the free-text other venue when the venue array gives no CSV text, for
            // example when it is empty or null.
            if (TextUtils.isEmpty(venue))
                venue = mEvent.getOtherVenue();

            setText(view, R.id.designerEventTitle, mEvent.getTitle());
            setText(view, R.id.designerEventTime, time);
            setText(view, R.id.designerEventVenue, venue);
            final Venue[] venues = mEvent.getVenue();
            // The listener is attached only when a first venue exists, so the click never reads a
            // null element. Any venues after the first are ignored.
            if (venues != null && venues.length > 0 && venues[0] != null)
            {
                view.findViewById(R.id.designerEventVenue).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startActivity(new Intent(getActivity(), VenueActivity.class)
                                .putExtra("venue_name", venues[0].getTitle())
                                .putExtra("latitude", venues[0].getLat())
                                .putExtra("longitude", venues[0].getLongitude())
                                .putExtra("venue_address1", venues[0].getAddress1())
                                .putExtra("venue_address2", venues[0].getAddress2()));
                    }
                });
            }
            setText(view, R.id.designerEventCatwalk, mEvent.getCatWalk());
            setText(view, R.id.designerEventSponsor, mEvent.getSponsor());
        }
        else
        {
            // Only the title is set here, so the other views keep the text and visibility the
            // layout gives them.
            setText(view, R.id.designerEventTitle, getString(R.string.designerEvent_load_error));
        }

        return view;
    }

    /**
     * Shows the text in the view, or hides the view when there is none.
     */
    private void setText(View parent, int viewId, String text)
    {
        TextView textView = (TextView) parent.findViewById(viewId);
        textView.setText(text);
        // Null and empty text both count as empty and give GONE, so the view takes no space in the
        // layout.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads the designer event from the local feed, with its times from the date columns.
     * @return the event; null when it is not there.
     */
    private DesignerEvent getObjectFromDB(int eventId)
    {
        DesignerEvent event = null;

        ContentResolver cr = CoreApplication.getInstance().getApplicationContext().getContentResolver();
        String[] projection = new String[] { "_id", "json", "feed_item_date_1_ms", "feed_item_date_2_ms" };
        String selection = "group_type=? AND feed_item_id=?";
        String[] selectionArgs = new String[] { String.valueOf(FeedManager.FeedGroupType.DesignerEvent.getValue()),
                                                String.valueOf(eventId) };

        // Only the first row of the result is used, even if several rows share the group type and
        // id.
        Cursor cur = cr.query(TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.DesignerEvent),
                              projection, selection, selectionArgs, null);
        try
        {
            if (cur != null && cur.moveToFirst())
            {
                event = new GsonBuilder().create().fromJson(cur.getString(cur.getColumnIndex("json")), DesignerEvent.class);
                // Gson returns null for a null json string, so the times are set only on an event
                // that was actually parsed.
                if (event != null)
                {
                    long startTime = cur.getLong(cur.getColumnIndex("feed_item_date_1_ms"));
                    // A stored 0 means no date, so the time parsed from the json is kept in that
                    // case.
                    if (startTime != 0)
                        event.setEventStartTime(new Date(startTime));

                    long endTime = cur.getLong(cur.getColumnIndex("feed_item_date_2_ms"));
                    if (endTime != 0)
                        event.setEventEndTime(new Date(endTime));
                }
            }
        }
        catch (Exception ex)
        {
            // Exceptions are logged, not thrown; event keeps whatever was assigned before the
            // failure.
            Logger.logException(ex);
        }
        finally
        {
            // Closing in finally releases the cursor on both the success and the failure path.
            if (cur != null)
                cur.close();
        }

        return event;
    }
}
