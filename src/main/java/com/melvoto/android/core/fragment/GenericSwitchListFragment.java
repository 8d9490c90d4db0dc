package com.melvoto.android.core.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.symenix.android.base.config.ConfigLoader;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.adapter.SwitchListAdapter;
import com.melvoto.android.core.bll.PushNotificationManager;
import com.melvoto.android.core.config.activity.SettingsActivityConfig;
import com.melvoto.android.core.ui.SwitchItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A list of on/off switches, one per top-level notification of the settings config (its title and
 * push tag), switched on when the tag is currently set. When the config lists none, a single switch
 * turns push notifications as a whole on and off. A tapped switch is reported to the listener with
 * its state before the tap (0 off, 1 on).
 */
public class GenericSwitchListFragment extends Fragment implements View.OnClickListener
{
    /**
     * Implemented by whoever acts on the switches.
     */
    public interface GenericSwitchListListener
    {
        /**
         * Called when a switch is tapped.
         * @param switchItem The item; its state is the one before the tap.
         */
        void onSwitchItemClicked(SwitchItem switchItem);
    }

    private final String mLogTag = "GENERIC_SWITCH_LIST_FRAGMENT";
    private GenericSwitchListListener mListener;
    private SettingsActivityConfig mConfig;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (mConfig == null)
            mConfig = ConfigLoader.getConfigObject(getActivity(), R.raw.activity_settings, SettingsActivityConfig.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_generic_switch_list, container, false);

        SettingsActivityConfig.Notifications notifications = (mConfig == null) ? null : mConfig.getNotifications();

        TextView title = (TextView) view.findViewById(R.id.switchListTitle);
        String titleText = (notifications == null) ? null : notifications.getTitle();
        title.setText(titleText);
        title.setVisibility(TextUtils.isEmpty(titleText) ? View.GONE : View.VISIBLE);

        ListView list = (ListView) view.findViewById(R.id.switchList);
        list.setAdapter(new SwitchListAdapter(getActivity(), getSwitchItems(notifications), this));

        return view;
    }

    @Override
    public void onClick(View v)
    {
        SwitchItem item = (SwitchItem) v.getTag();
        if (item != null)
        {
            if (mListener != null)
                mListener.onSwitchItemClicked(item);

            // The switch has already toggled itself.
            item.state = ((CompoundButton) v).isChecked() ? 1 : 0;
        }
    }

    /**
     * @param listener Receives the taps on the switches.
     */
    public void setListener(GenericSwitchListListener listener)
    {
        mListener = listener;
    }

    /**
     * Builds one item per top-level notification, on when its tag is set.
     */
    private List<SwitchItem> getSwitchItems(SettingsActivityConfig.Notifications notifications)
    {
        List<SwitchItem> items = new ArrayList<SwitchItem>();
        Set<String> currentTags = null;

        try
        {
            currentTags = PushNotificationManager.Instance.getTags();
        }
        catch (UnsupportedOperationException e)
        {
            Logger.d(mLogTag, "Push notifications are not initialized; all switches show off.");
        }

        SettingsActivityConfig.Notification[] topLevel = (notifications == null) ? null : notifications.getTopLevelNotifications();
        if (topLevel == null || topLevel.length == 0)
        {
            SwitchItem item = new SwitchItem();
            item.text = getString(R.string.settings_push_notifications);
            item.strVal = PushNotificationManager.Instance.SPECIAL_TAG_TO_ENABLE_PUSH;
            item.state = (currentTags != null && !currentTags.isEmpty()) ? 1 : 0;
            items.add(item);
        }
        else
        {
            for (SettingsActivityConfig.Notification notification : topLevel)
            {
                SwitchItem item = new SwitchItem();
                item.text = notification.getTitle();
                item.strVal = notification.getTag();
                item.state = (currentTags != null && currentTags.contains(notification.getTag())) ? 1 : 0;
                items.add(item);
            }
        }

        return items;
    }
}
