package com.melvoto.android.core.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.config.ConfigLoader;
import com.melvoto.android.core.R;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.PushNotificationManager;
import com.melvoto.android.core.config.activity.SettingsActivityConfig;
import com.melvoto.android.core.fragment.GenericSwitchListFragment;
import com.melvoto.android.core.ui.SwitchItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Notification settings: a switch per push notification topic of the activity_settings config.
 * Turning a switch on adds the topic's push tag, turning it off removes it.
 */
public class SettingsActivity extends BaseActivity implements GenericSwitchListFragment.GenericSwitchListListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentViewWithUp(R.layout.activity_settings);

        GenericSwitchListFragment fragment;
        if (savedInstanceState == null)
        {
            fragment = new GenericSwitchListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.settingsContainer, fragment).commit();
        }
        else
        {
            fragment = (GenericSwitchListFragment) getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
        }

        if (fragment != null)
            fragment.setListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_SETTINGS);
    }

    @Override
    protected boolean supportAds()
    {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up goes back to the screen that opened this one.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSwitchItemClicked(SwitchItem switchItem)
    {
        // State 0 means the switch was off and is being turned on.
        if (switchItem.state == 0)
            PushNotificationManager.Instance.addTag(switchItem.strVal);
        else
            PushNotificationManager.Instance.removeTag(switchItem.strVal);

        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
        {
            Map<AnalyticsEventProperty, String> eventProperties = new HashMap<>();
            eventProperties.put(AnalyticsEventProperty.type, switchItem.strVal);
            eventProperties.put(AnalyticsEventProperty.result, (switchItem.state == 0 ? "yes" : "no"));
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_SETTINGS_PUSH_NOTIFICATION, eventProperties);
        }
    }

    /**
     * Returns the push tags of all top-level notifications of the settings config. When the config
     * lists none, the only tag returned is PushNotificationManager's marker that turns push
     * notifications on without tags.
     * @param context A context to read the config with.
     * @return the tags; never empty.
     */
    public static String[] getAllTopLevelNotificationTags(Context context)
    {
        String[] tags = null;

        SettingsActivityConfig config = ConfigLoader.getConfigObject(context, R.raw.activity_settings, SettingsActivityConfig.class);
        if (config != null && config.getNotifications() != null)
        {
            SettingsActivityConfig.Notifications notifications = config.getNotifications();
            tags = notifications.getNotificationTags(notifications.getTopLevelNotifications());
        }

        if (tags == null || tags.length == 0)
            tags = new String[] { PushNotificationManager.Instance.SPECIAL_TAG_TO_ENABLE_PUSH };

        return tags;
    }
}
