/*
 * Dover speedway form of the event detail screen: it inflates its own layout, shows the event's
 * category where the location would go, and formats the schedule with uppercase AM/PM markers.
 */
package com.melvoto.android.core.fragment.doverspeedway;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symenix.android.base.helper.DateTimeHelper;
import com.melvoto.android.core.R;
import com.melvoto.android.core.fragment.cuisine.EventFragment;
import com.melvoto.android.core.sal.feed.cuisine.Event;

public class EventDoverFragment extends EventFragment {
    @Override
    protected View getLayoutForFragment(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_dover_event, container, false);
    }

    @Override
    protected String getLocationString(Event mEvent) {
        // A null event yields an empty string instead of throwing.
        return mEvent == null ? "" : mEvent.getCategory();
    }

    @Override
    protected String getEventScheduleTimestamp(Event event) {
        // Start and end are joined with " - ", and the replace calls uppercase the markers, so a
        // result ending 7:30pm - 9:00pm becomes 7:30PM - 9:00PM.
        return DateTimeHelper.getEventScheduleTime(event.getEventStarttime(), event.getEventEndtime(),
                "M/dd/yyyy 'at' h:mma", "h:mma", " - ").replace("am", "AM").replace("pm", "PM");
    }

}
