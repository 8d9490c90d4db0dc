/*
 * Opens a WebViewFragment for either an explicit link in the intent extras or a named destination
 * carried by an IntentUri, whose host picks the URL and title and may record an analytics view.
 * Extras take priority over the URI: a WEBLINK extra means the URI is not consulted at all, and
 * WEBDATA and TITLE extras replace any data or title taken from it. With neither URL nor data, the
 * activity logs and finishes. Launch data "WebViewBrowser_Nav" selects the layout with the
 * navigation menu and lets the fragment fork overridden URLs unless the WEBFORK extra is true.
 */
package com.melvoto.android.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.URLUtil;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.IntentUri;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.fragment.WebViewFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple activity implementation that presents a WebViewFragment as its main content.
 */
public class WebViewActivity extends BaseActivity {
    private WebViewFragment mWebViewFragment;
    /**
     * Set from the WEBFORK extra; when true it suppresses forking even for "WebViewBrowser_Nav"
     * launches.
     */
    private boolean noForkingWhileURLOverride = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Show an indeterminate progress indicator in the action bar.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // requestWindowFeature has to come before any content view is set, which happens later in
        // this method.
        super.onCreate(savedInstanceState);

        String url = null;
        String data = null;
        String title = null;

        Intent intent = getIntent();
        IntentUri iuri = getIntentUri();
        boolean forkLUrls = false;

        // Matched without regard to case; a missing or different value leaves forking off.
        if (intent.hasExtra("data")) {
            String launchData = intent.getStringExtra("data");
            if (launchData != null && launchData.equalsIgnoreCase("WebViewBrowser_Nav"))
                forkLUrls = true;
            else
                forkLUrls = false;
        }

        if (intent.hasExtra("parentactivity")) {
            String parentActivity = intent.getStringExtra("parentactivity");
        }

        // Forking launches get the navigation-menu layout; both layouts are expected to hold the
        // fragment with id webViewFragment.
        if (forkLUrls)
            setContentViewWithNavigationMenu(R.layout.activity_web_view);
        else
            setContentView(R.layout.activity_web_view);


        //Initialize mWebViewFragment with passed paramaters via Intent Extras
        if (intent.hasExtra("WEBLINK")) {
            url = intent.getStringExtra("WEBLINK");
        }

        //INTENT: Bundled Parameter include PredefineLinks referenced via IntentUri resources values.
        else if (iuri != null && iuri.launchedByUri()) {
            // The host is compared case-insensitively against fixed names; an unknown host, or a
            // browser host with a non-network weblink, leaves url null.
            String server = iuri.getHost();
            data = iuri.getParameter("webdata");
            if (server != null && server.compareToIgnoreCase("termsofservice") == 0) {
                //if Server is termsofservice then retrieve the URL from the Config Params
                url = Config.Instance.getConfigStrVal(ConfigValue.TermsOfServiceURL);
                title = getString(R.string.title_browser_tos);

                if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                    boolean enviewtrack = true;
                    if (intent != null) {
                        // An ANALYTICS_SUPPRESS extra set to true stops the view event for this
                        // launch.
                        enviewtrack = !intent.getBooleanExtra("ANALYTICS_SUPPRESS", false);
                    }
                    if (enviewtrack) {
                        AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_LOGIN_TERMS);
                    }
                }
            } else if (server != null && server.compareToIgnoreCase("privacypolicy") == 0) {
                url = Config.Instance.getConfigStrVal(ConfigValue.PrivacyPolicyURL);
                title = getString(R.string.title_browser_privacy_policy);

                if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                    boolean enviewtrack = true;
                    if (intent != null) {
                        enviewtrack = !intent.getBooleanExtra("ANALYTICS_SUPPRESS", false);
                    }
                    if (enviewtrack) {
                        AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_LOGIN_PRIVACY_POLICY);
                    }
                }
            } else if (server != null && server.compareToIgnoreCase("buytickets") == 0) {
                //if Server is buytickets then retrieve the URL from the Config Params
                url = Config.Instance.getConfigStrVal(ConfigValue.BuyTicketsUrl);
                title = getString(R.string.title_browser_buy_tickets);

                if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                    boolean enviewtrack = true;
                    if (intent != null) {
                        enviewtrack = !intent.getBooleanExtra("ANALYTICS_SUPPRESS", false);
                    }
                }
            } else if (server != null && server.compareToIgnoreCase("eatshop") == 0) {
                //These are dynamic links loaded based on Server Environment
                url = getString(getEnvSpecificUri(getString(R.string.eat_shop_resource_uri)));
                title = iuri.getParameter("title");

                if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                    boolean enviewtrack = true;
                    if (intent != null) {
                        enviewtrack = !intent.getBooleanExtra("ANALYTICS_SUPPRESS", false);
                    }
                }
            } else if (server != null && server.compareToIgnoreCase("experienceupgrades") == 0) {
                //These are dynamic links loaded based on Server Environment
                url = getString(getEnvSpecificUri(getString(R.string.experience_upgrades_resource_uri)));
                title = iuri.getParameter("title");

                if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                    boolean enviewtrack = true;
                    if (intent != null) {
                        enviewtrack = !intent.getBooleanExtra("ANALYTICS_SUPPRESS", false);
                    }
                }
            } else if (server != null && server.compareToIgnoreCase("livevideo") == 0) {
                url = Config.Instance.getConfigStrVal(ConfigValue.LiveVideoFeedUrl);
                title = getString(R.string.title_browser_live_video);

                if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                    boolean enviewtrack = true;
                    if (intent != null) {
                        enviewtrack = !intent.getBooleanExtra("ANALYTICS_SUPPRESS", false);
                    }
                    if (enviewtrack) {
                        // The live video event carries the configured feed URL as its source
                        // attribute.
                        Map<AnalyticsEventProperty, String> attributes = new HashMap<>();
                        attributes.put(AnalyticsEventProperty.source, url);
                        AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_LIVE_VIDEO, attributes);
                    }
                }
            } else if (server != null && server.compareToIgnoreCase("browser") == 0 && URLUtil.isNetworkUrl(iuri.getParameter("weblink"))) {
                url = iuri.getParameter("weblink");
                title = iuri.getParameter("title");
            }
        }

        // Applied after the URI branch, so an extra replaces any webdata parameter from the URI.
        if (intent.hasExtra("WEBDATA")) {
            data = intent.getStringExtra("WEBDATA");
        }

        // Likewise replaces both configured titles and the URI title parameter.
        if (intent.hasExtra("TITLE")) {
            title = intent.getStringExtra("TITLE");
        }

        if (title != null) {
            setTitle(title);
        }

        // Either value is enough; the fragment receives both, one of which may be null.
        if (url == null && data == null) {
            Logger.e("WebView Activity requires a URL or String data passed in the Intent Extras or data");
            finish();
        }
        else {
            mWebViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.webViewFragment);
            mWebViewFragment.setUrl(url);
            mWebViewFragment.setData(data);

            // Read only when the extra exists, so without it the field keeps its false default.
            if (intent.hasExtra("WEBFORK")) {
                boolean value = intent.getBooleanExtra("WEBFORK", false);
                if (value == true)
                    noForkingWhileURLOverride = true;
                else
                    noForkingWhileURLOverride = false;
            }

            if (forkLUrls && !noForkingWhileURLOverride) {
                mWebViewFragment.forkOnUrlOverride();
            }

            // With no title resolved, the fragment is asked to set the title via setTitle(true)
            // instead.
            if (TextUtils.isEmpty(title)) {
                mWebViewFragment.setTitle(true);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        //If this is to show a different URL then just refesh the whole activity
        finish();
        // The activity finishes and relaunches with the new intent, so onCreate runs again on
        // fresh extras rather than updating the current fragment.
        startActivity(intent);
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        Intent intent = null;
        // The extra holds a fully qualified activity class name; when it is absent or the class
        // cannot be loaded, null is returned.
        String parentactivity = getIntent().getStringExtra("parentactivity");

        if (parentactivity != null) {
            try {
                intent = new Intent(this, Class.forName(parentactivity));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        return intent;
    }

    /**
     * Retrieve Environment Specific resource IDs
     */
    private int getEnvSpecificUri(String idStr) {
        // Values 1, 2 and 3 select dev, demo and staging; any other value, including unset, keeps
        // the production suffix.
        int envtype = Config.Instance.getConfigIntVal(ConfigValue.AppEnvironment);
        int id = 0;
        if (!TextUtils.isEmpty(idStr)) {
            // For an idStr of "x" with envtype 3 the name looked up is "x_staging", or "x_prod" by
            // default.
            String resid = idStr + "_prod";
            if (envtype == 1) {
                resid = idStr + "_dev";
            }
            else if (envtype == 2){
                resid = idStr + "_demo";
            }
            else if (envtype == 3){
                resid = idStr + "_staging";
            }
            // getIdentifier yields 0 when no string resource has that name, and 0 is also returned
            // for an empty idStr.
            id = getResources( ).getIdentifier(resid, "string", getPackageName());
        }
        return id;
    }
}
