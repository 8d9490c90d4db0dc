/*
 * Shows a list screen whose setup comes from a config object loaded from a raw resource. The
 * config picks the content layout, either up navigation, a left navigation menu or a plain layout,
 * and picks the hosted fragment. For type 5 that is a planner fragment; for any other type it is a
 * switch list that reports clicks back here. For type 4, a switch click adds or removes a push
 * notification tag and can record analytics. The resume and pause hooks record a view event and
 * register for ads only when those fields are set.
 */
package com.melvoto.android.core.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.config.ConfigLoader;
import com.melvoto.android.core.R;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.PushNotificationManager;
import com.melvoto.android.core.config.activity.GenericListActivityConfig;
import com.melvoto.android.core.fragment.GenericSwitchListFragment;
import com.melvoto.android.core.fragment.cuisine.MyPlannerFragmentWinter;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;
import com.melvoto.android.core.ui.SwitchItem;

import java.util.HashMap;
import java.util.Map;

public class GenericListActivity extends BaseActivity implements GenericSwitchListFragment.GenericSwitchListListener {
    private final String mLogTag = "GENERIC_LIST_ACTIVITY";
    private GenericListActivityConfig mConfig;
    /**
     * Both stay null unless set, and resume and pause check them before use.
     */
    private AnalyticsEvent viewEvent = null;
    private AdDestination adDestination = null;

    public GenericListActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The config is loaded before super.onCreate, so mConfig is already set while the base
        // setup runs. It also has to exist before the layout choice below.
        initConfig();
        super.onCreate(savedInstanceState);

        // A non-empty navigate-up intent wins. Otherwise the left-nav flag picks the menu layout
        // or the plain one. For example, an empty intent with left nav on gives the menu layout.
        if (TextUtils.isEmpty(mConfig.getNavigateUpIntent())) {
            if (mConfig.isLeftNavigationEnabled()) {
                setContentViewWithNavigationMenu(R.layout.activity_generic_list);
            } else {
                setContentView(R.layout.activity_generic_list);
            }
        } else {
            setContentViewWithUp(R.layout.activity_generic_list);
        }

        bindWidgets();
    }
    @Override
    public void onSwitchItemClicked(SwitchItem switchItem) {
        // Only type 4 reacts to switch clicks. Every other type ignores them.
        switch (mConfig.getType()) {
            case 4:
                // Push notification settings: toggle the tag
                if (switchItem.state == 0) {
                    PushNotificationManager.Instance.addTag(switchItem.strVal);
                } else {
                    PushNotificationManager.Instance.removeTag(switchItem.strVal);
                }
                if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                    // Log an event to analytics
                    Map<AnalyticsEventProperty, String> eventProperties = new HashMap<>();
                    eventProperties.put(AnalyticsEventProperty.type, switchItem.strVal);
                    eventProperties.put(AnalyticsEventProperty.result, (switchItem.state == 0? "yes": "no"));
                    AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_SETTINGS_PUSH_NOTIFICATION, eventProperties);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Config key 1010 enables analytics, 501 enables ads
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported) && viewEvent != null) {
            AnalyticsManager.Instance.recordEvent(viewEvent);
        }
        // Ads are registered here and unregistered in onPause under the same condition, so each
        // registration is matched by one removal.
        if (Config.Instance.getConfigBoolVal(ConfigValue.NativeAdsSupported) && adDestination != null) {
            registerForAds(adDestination, AdPosition.Bottom);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Config.Instance.getConfigBoolVal(ConfigValue.NativeAdsSupported) && adDestination != null) {
            unregisterFromAds();
        }
    }

    private void initConfig() {
        // The config is loaded only once per activity instance.
        if (mConfig == null) {
            mConfig = ConfigLoader.getConfigObject(CoreApplication.getInstance(), R.raw.activity_generic_list, GenericListActivityConfig.class);
        }
    }

    private void bindWidgets() {
        // After recreation the restored fragment is reused. A switch list is pointed back at this
        // new activity, and the method returns so no second fragment is added.
        Fragment existing = getSupportFragmentManager().findFragmentById(R.id.FragContainer);
        if (existing != null) {
            if (existing instanceof GenericSwitchListFragment) {
                ((GenericSwitchListFragment) existing).setListener(this);
            }
            return;
        }
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        Fragment fragment;
        // Any type other than 5, including 4, gets the switch list with this activity as its
        // listener.
        switch(mConfig.getType()) {
            case 5:
                fragment = new MyPlannerFragmentWinter();
                break;
            default:
                GenericSwitchListFragment sf = new GenericSwitchListFragment();
                sf.setListener(this);
                fragment = sf;
                break;
        }
        // Launch extras are passed on unchanged as the fragment's arguments.
        if (getIntent() != null && getIntent().getExtras() != null){
            fragment.setArguments(getIntent().getExtras());
        }
        trans.add(R.id.FragContainer, fragment);
        trans.commit();
    }
}
