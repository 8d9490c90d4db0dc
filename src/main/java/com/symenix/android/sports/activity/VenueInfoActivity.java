package com.symenix.android.sports.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.IntentUri;
import com.symenix.android.base.util.Logger;
import com.symenix.android.sports.R;
import com.melvoto.android.core.activity.BaseActivity;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;

// There are some Intent settings that can change how this activity looks and feels.
public class VenueInfoActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    // Resource ID for String resource, the title of this screen. Loaded from Intent
    private int mResIDTitle = 0;

    // Resource ID for Drawable resource, image representing this venue. Loaded from Intent
    private int mResIDMainImage;

    // Resource ID for String array resource, titles for list elements on screen. Loaded from Intent
    private int mResIDTitleArray;

    // Resource ID for String array resource, drawable names for list elements. Loaded from Intent
    private int mResIDImageArray;

    // Resource ID for String array resource, uris for list elements. Loaded from Intent
    private int mResIDUriArray;

    // Uri string passed into this activity. Read from Intent
    private String mIntentUriStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // parseIntent must run before any layout is set. It chooses list or grid and fills the
        // resource IDs that the adapter and grid views read.
        if (parseIntent()) {
            // Used when launched by a Uri whose first path segment is "grid"
            setContentViewWithNavigationMenu(R.layout.activity_venue_info_grid);
            setupGrid();
        } else {
            // Default list layout
            setContentViewWithNavigationMenu(getLayoutForVenueInfo());
            setupWidgets();
        }
    }

    /**
     * Subclasses override this to swap the list layout. The layout must still contain lvVenue, and
     * ivVenue if a header image is wanted.
     */
    protected int getLayoutForVenueInfo() {
        return R.layout.activity_venue_info;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String oldUri = mIntentUriStr;

        IntentUri intentUri = getIntentUri();
        if (intentUri != null && intentUri.toString() != null) {
            if (intentUri.launchedByUri()) {
                mIntentUriStr = intentUri.toString();
            }
        }

        // URIs are compared ignoring case. If either string is null, the intents count as
        // different and the activity restarts.
        if (oldUri != null && mIntentUriStr != null && oldUri.equalsIgnoreCase(mIntentUriStr)) {
            // same Uri, do nothing
        } else {
            // different Uri, recreate this activity with new Uri
            finish();
            startActivity(intent);
        }
    }

    /**
     * Rows carry their click data in a ViewHolder tag. getItem and getItemId are placeholders, and
     * onItemClick reads the tag instead.
     */
    public class VenueAdapter extends BaseAdapter {
        private Context mCtxt;

        public VenueAdapter(Context ctxt) {
            mCtxt = ctxt;
        }

        public int getCount() {
            // We will use list of titles to know the number of elements to create
            Resources r = mCtxt.getResources();
            // The title array sets the row count. The image, URI and event arrays may be shorter,
            // so each lookup below is guarded by position.
            return r.getStringArray(mResIDTitleArray).length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            ViewHolder vh;
            if (v == null) {
                LayoutInflater li;
                li = (LayoutInflater) mCtxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.venue_list_item, null);

                vh = new ViewHolder();
                vh.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                vh.ivImage = (ImageView) v.findViewById(R.id.ivImg);

                v.setTag(vh);
            } else {
                vh = (ViewHolder) v.getTag();
            }

            // Grab images from resources
            Resources r = mCtxt.getResources();

            String[] imgArr = r.getStringArray(mResIDImageArray);
            if (imgArr != null && imgArr.length > position) {
                // Since images can only be referenced using a resource id,
                // we have to use the name of the image in the resources
                // (which is basically what is loaded into imgArr)
                // with the resource name's package to get the id of the resource
                int resID = r.getIdentifier(imgArr[position], "drawable", mCtxt.getPackageName());

                vh.ivImage.setImageResource(resID);
            }

            // Grab Title text from resources
            String[] titleArr = r.getStringArray(mResIDTitleArray);
            vh.tvTitle.setText(titleArr != null && titleArr.length > position ? titleArr[position] : "");

            // Prepare URI data to be read when user clicks on an element
            String[] uriArr = r.getStringArray(mResIDUriArray);
            vh.intentUri = uriArr != null && uriArr.length > position ? uriArr[position] : null;

            // For an event entry "Seating Chart", or an empty entry with that title, the event
            // becomes "SEATING_CHART". It is recorded later as "_SEATING_CHART".
            if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                String[] eventsArr = r.getStringArray(R.array.venue_info_analytics_events);
                vh.analyticsEvent = eventsArr != null && eventsArr.length > position ? eventsArr[position] : "";

                if (TextUtils.isEmpty(vh.analyticsEvent))
                    vh.analyticsEvent = titleArr != null && titleArr.length > position ? titleArr[position] : "";

                vh.analyticsEvent = vh.analyticsEvent.toUpperCase().replace(' ', '_');
            }

            return v;
        }
    }

    /**
     * Holds each row's widgets and the URI and event name that a click uses.
     */
    private class ViewHolder {
        TextView tvTitle;
        ImageView ivImage;
        String intentUri;
        String analyticsEvent;
    }

    /**
     * Click handler for the grid text views. Their tags are set in getView(int, int).
     */
    public void showInfo(View v) {
        ViewHolder vh = (ViewHolder) v.getTag();

        if (vh != null) {
            if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
                AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_VENUE, "_" + vh.analyticsEvent);

            if (vh.intentUri == null)
                return;

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(vh.intentUri));

                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.e("Exception - no activity handled the uri");
            }
        }
    }

    /**
     * Binds one fixed grid TextView to the item at position. Its ViewHolder is used only for click
     * data, not view reuse.
     */
    public TextView getView(int textViewID, int position) {
        TextView tv = (TextView) findViewById(textViewID);
        ViewHolder vh = new ViewHolder();
        tv.setTag(vh);

        Resources r = getResources();

        String[] titleArr = r.getStringArray(mResIDTitleArray);
        String title = titleArr != null && titleArr.length > position ? titleArr[position] : "";
        tv.setText(title);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfo(v);
            }
        });

        // Prepare URI data to be read when user clicks on an element
        String[] uriArr = r.getStringArray(mResIDUriArray);
        vh.intentUri = uriArr != null && uriArr.length > position ? uriArr[position] : null;

        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            String[] eventsArr = r.getStringArray(R.array.venue_info_analytics_events);
            vh.analyticsEvent = eventsArr != null && eventsArr.length > position ? eventsArr[position] : "";

            if (TextUtils.isEmpty(vh.analyticsEvent))
                vh.analyticsEvent = titleArr != null && titleArr.length > position ? titleArr[position] : "";

            vh.analyticsEvent = vh.analyticsEvent.toUpperCase().replace(' ', '_');
        }

        return tv;
    }

    private void onClick(View v) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ads are registered here and unregistered in onPause, so each resume is paired with one
        // pause.
        registerForAds(AdDestination.VenueInfo, AdPosition.Bottom);
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_VENUE_INFORMATION);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterFromAds();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ViewHolder vh = (ViewHolder) view.getTag();

        if (vh != null) {
            if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
                AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_VENUE, "_" + vh.analyticsEvent);

            if (vh.intentUri == null)
                return;

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(vh.intentUri));

                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.e("Exception - no activity handled the uri");
            }
        }
    }

    // Parsed Intent, returns true if should display grid layout
    private boolean parseIntent() {
        // These defaults apply when the activity is not launched by a URI, or when the URI has
        // fewer than six path segments.
        mResIDMainImage = 0;
        mResIDTitleArray = R.array.venue_info_item_titles;
        mResIDImageArray = R.array.venue_info_item_images;

        String resIDUriArrayID = null;
        boolean showGrid = false;

        // We read the data that tells us what type of layout (list, or grid) we are to display
        IntentUri iu = getIntentUri();
        if (iu != null && iu.toString() != null) {
            if (iu.launchedByUri()) {
                mIntentUriStr = iu.toString();

                String[] parts = mIntentUriStr.split("//");
                if (parts.length > 1) {
                    String[] innerParts = parts[1].split("/");

                    if (innerParts.length > 1) {
                        showGrid = innerParts[1].equalsIgnoreCase("grid");
                    }

                    if (innerParts.length > 5) {
                        mResIDTitle = getResources().getIdentifier(innerParts[2], "string", getPackageName());
                        // "-1" hides the header image. "0" leaves it at 0, so no image is set. Any
                        // other value is treated as a drawable name.
                        if (innerParts[3].equalsIgnoreCase("-1")) {
                            mResIDMainImage = -1;
                        } else if (!innerParts[3].equalsIgnoreCase("0")) {
                            mResIDMainImage = getResources().getIdentifier(innerParts[3], "drawable", getPackageName());
                        }
                        // The named title array must exist. An unknown name resolves to 0, and
                        // getStringArray(0) throws.
                        mResIDTitleArray = getResources().getIdentifier(innerParts[4], "array", getPackageName());
                        resIDUriArrayID = innerParts[5];

                        if (innerParts.length > 6) {
                            mResIDImageArray = getResources().getIdentifier(innerParts[6], "array", getPackageName());
                        }
                    }
                }
            }
        }

        // This runs even without a URI. A null name falls back to the default URI array for the
        // environment.
        mResIDUriArray = getEnvSpecificUri(resIDUriArrayID);

        return showGrid;
    }

    protected ListView getListView() {
        return (ListView) findViewById(R.id.lvVenue);
    }

    protected void setHeaderImage(int resourceID) {
        ImageView iv = (ImageView) findViewById(R.id.ivVenue);

        if (iv != null) {
            // -1 hides the image and 0 keeps the layout's own image. Only positive values are
            // treated as drawable IDs.
            if (resourceID == -1) {
                // -1 as the image identifier means the image is not to be displayed
                iv.setVisibility(View.GONE);
            } else if (resourceID > 0) {
                iv.setImageResource(resourceID);
            }
        }
    }

    private void setupWidgets() {
        ListView lv = getListView();

        setHeaderImage(mResIDMainImage);

        lv.setAdapter(new VenueAdapter(this));
        lv.setOnItemClickListener(this);

        // A value of 0 means no title was given or the name was not found, and the default title
        // stays. Failures setting the title are logged, not thrown.
        if (mResIDTitle != 0) {
            try {
                getSupportActionBar().setTitle(getString(mResIDTitle));
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    private void setupGrid() {
        Resources r = getResources();

        String[] titleArr = r.getStringArray(mResIDTitleArray);
        // The grid has four fixed text views bound to positions 0 to 3, so at least four titles
        // are needed.
        if (titleArr != null && titleArr.length > 3) {
            getView(R.id.venueGridMapTextView, 0);
            getView(R.id.venueGridDirectionsTextView, 1);
            getView(R.id.venueGridSeatingTextView, 2);
            getView(R.id.venueInformationSeatingTextView, 3);
        }
    }

    // Resolves the environment-specific uri array for the given name,
    // falling back to the default venue info uris for the environment.
    private int getEnvSpecificUri(String idStr) {
        // Environment values 1, 2 and 3 select the _dev, _demo and _staging suffixes. Any other
        // value uses _prod.
        int env = Config.Instance.getConfigIntVal(ConfigValue.AppEnvironment);

        int retval = 0;

        if (!TextUtils.isEmpty(idStr)) {
            // For example, "venue_uris" with environment 3 looks up the array
            // "venue_uris_staging".
            String envSpecificIDStr = "";

            if (env == 1) {
                envSpecificIDStr = idStr + "_dev";
            } else if (env == 2) {
                envSpecificIDStr = idStr + "_demo";
            } else if (env == 3) {
                envSpecificIDStr = idStr + "_staging";
            } else { // prod
                envSpecificIDStr = idStr + "_prod";
            }

            retval = getResources().getIdentifier(envSpecificIDStr, "array", getPackageName());
        }

        // A value of 0 means no name was given or the suffixed array does not exist. Either way
        // the default venue info URIs for the environment are used.
        if (retval == 0) {
            retval = R.array.venue_info_intent_uris_prod;

            if (env == 1) {
                retval = R.array.venue_info_intent_uris_dev;
            } else if (env == 2) {
                retval = R.array.venue_info_intent_uris_demo;
            } else if (env == 3) {
                retval = R.array.venue_info_intent_uris_staging;
            }
        }

        return retval;
    }
}
