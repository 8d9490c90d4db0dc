/*
 * Shows one player's bio, picture and stats list, loaded as PlayerStats through a
 * StatsBaseFragment loader whose id is derived from the player id. onCreateView binds the views,
 * resolves the player id from the arguments or the activity intent, shows progress, starts the
 * load and records a profile-view analytics event when analytics are enabled. updateUI fills the
 * name, bio and image, passes the stats to PlayerStatsAdapter and then calls setupColumnNames.
 * setupColumnNames sets the four column field names (the mCol fields) that the adapter reads when
 * it binds each row. The progress indicator is driven through the mShowingLoading flag, which
 * showLoadingAnimation and showProgress share.
 */
package com.symenix.android.sports.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.config.ConfigLoader;
import com.symenix.android.base.helper.FileHelper;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.util.Logger;
import com.symenix.android.sports.R;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.StatsManager;
import com.melvoto.android.core.config.fragment.sports.PlayerStatsFragmentConfig;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.sal.stats.MetaEntry;
import com.melvoto.android.core.sal.stats.PlayerInfo;
import com.melvoto.android.core.sal.stats.PlayerStats;
import com.melvoto.android.core.sal.stats.StatEntry;
import com.melvoto.android.core.sal.stats.StatsMetaData;
import com.melvoto.android.core.sal.stats.StatsRequestType;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that shows a single player's bio and stats.
 */
public class PlayerStatsFragment extends StatsBaseFragment<PlayerStats> {
    /**
     * Because the field is static, it is loaded once and shared by every instance; here only its
     * new image URL format flag is read.
     */
    private static PlayerStatsFragmentConfig mConfig;
    /**
     * Field names that setupColumnNames picks for the four list columns; getView passes them to
     * setStatFieldVal, where a null or unknown name hides that column's cell.
     */
    private String mCol1FieldName;
    private String mCol2FieldName;
    private String mCol3FieldName;
    private String mCol4FieldName;
    private String mPlayerId;
    private ListView mListView;
    private TextView mListHeader1;
    private TextView mListHeader2;
    private TextView mListHeader3;
    private TextView mListHeader4;
    private TextView mPlayerName;
    private TextView mPos;
    private TextView mHeight;
    private TextView mWeight;
    private TextView mDOB;
    private TextView mHcc;
    private NetworkImageView mPlayerImage;
    private PlayerStatsAdapter mAdapter;
    /**
     * True while the progress indicator is shown; showLoadingAnimation checks it so that repeated
     * show or hide calls do nothing.
     */
    private boolean mShowingLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the first instance to be created loads the config; later instances reuse it.
        if (mConfig == null) {
            mConfig = ConfigLoader.getConfigObject(getActivity(),
                    R.raw.fragment_player_stats_config, PlayerStatsFragmentConfig.class);
        }
        super.onCreate(savedInstanceState);
        // The adapter starts with no data, so the list is empty until updateUI supplies stats.
        mAdapter = new PlayerStatsAdapter(getActivity(), null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Hides the activity's progress indicator so it does not stay visible while this fragment
        // is paused.
        showLoadingAnimation(false);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View container1 = inflater.inflate(
                R.layout.fragment_player_stats, container, false);

        mPlayerName = (TextView) container1.findViewById(R.id.playerName);
        mPlayerImage = (NetworkImageView) container1.findViewById(R.id.playerImage);
        mPos = (TextView) container1.findViewById(R.id.tvPos);
        mHeight = (TextView) container1.findViewById(R.id.tvHeight);
        mWeight = (TextView) container1.findViewById(R.id.tvWeight);
        mDOB = (TextView) container1.findViewById(R.id.tvDOB);
        mHcc = (TextView) container1.findViewById(R.id.tvLoc);
        mListHeader1 = (TextView) container1.findViewById(R.id.ListColumnHeader1);
        mListHeader2 = (TextView) container1.findViewById(R.id.ListColumnHeader2);
        mListHeader3 = (TextView) container1.findViewById(R.id.ListColumnHeader3);
        mListHeader4 = (TextView) container1.findViewById(R.id.ListColumnHeader4);

        mListView = (ListView) container1.findViewById(R.id.playerStats);
        mListView.setAdapter(mAdapter);

        Bundle args = getArguments();

        // Arguments come first; the slider sets them on each page. The intent extras are the
        // fallback.
        if (args != null)
            mPlayerId = getArguments().getString("playerId");

        if (TextUtils.isEmpty(mPlayerId)) {
            args = getActivity().getIntent().getExtras();
            if (args != null)
                mPlayerId = args.getString("playerId");
        }
        // The indicator stays up until updateUI runs, which hides it whether or not data arrived.
        showLoadingAnimation(true);

        // A missing or non-decimal player id uses the base loader id. Each numeric player gets its
        // own loader id, for example base + 123 for player "123".
        int loaderId = LoaderID.PlayerStatsBase.getValue();
        try {
            // Integer.parseInt accepts a leading minus sign, so a player id of "-5" gives base -
            // 5.
            loaderId += Integer.parseInt(mPlayerId);
        } catch (NumberFormatException e) {
            // Keep the base loader id.
        }

        initLoader(loaderId, StatsRequestType.Player, mPlayerId);

        // The event is recorded each time the view is created. The itemName property is left out
        // when there is no player id.
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            Map<AnalyticsEventProperty, String> eventProps = new HashMap<AnalyticsEventProperty, String>();

            if (!TextUtils.isEmpty(mPlayerId))
                eventProps.put(AnalyticsEventProperty.itemName, mPlayerId);
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_PLAYER_PROFILE, eventProps);
        }


        return container1;
    }

    @Override
    protected void updateUI(PlayerStats playerData) {
        if (playerData != null) {
            if (playerData.player != null) {
                // The name is built from the parts that are present, for example num "7", fname
                // "Ann", lname "Lee" gives "#7 Ann Lee". Without a number it starts with a space,
                // as in " Ann Lee".
                if (mPlayerName != null)
                    mPlayerName.setText(String.format("%s%s%s",
                            TextUtils.isEmpty(playerData.player.num) ? "" : "#" + playerData.player.num,
                            TextUtils.isEmpty(playerData.player.fname) ? "" : " " + playerData.player.fname,
                            TextUtils.isEmpty(playerData.player.lname) ? "" : " " + playerData.player.lname));

                PlayerInfo pi = new PlayerInfo();
                if (TextUtils.isEmpty(pi.pos) && TextUtils.isEmpty(pi.dobmmddyyy) && TextUtils.isEmpty(pi.height)
                        && TextUtils.isEmpty(pi.hcc) && pi.weight < 1) {
                    // A null string shows as empty text. A weight below 1 shows nothing, while 180
                    // shows "180 " followed by the LBS string.
                    WidgetHelper.setSafeText(mPos, playerData.player.pos == null ? "" : playerData.player.pos);
                    WidgetHelper.setSafeText(mHeight, playerData.player.height == null ? "" : playerData.player.height);
                    WidgetHelper.setSafeText(mWeight, playerData.player.weight < 1
                            ? "" : playerData.player.weight + " " + getResources().getString(R.string.LBS));
                    WidgetHelper.setSafeText(mDOB, playerData.player.dobmmddyyy == null ? "" : playerData.player.dobmmddyyy);
                    WidgetHelper.setSafeText(mHcc, playerData.player.hcc == null ? "" : playerData.player.hcc);
                }
            }
            if (mPlayerImage != null) {
                // This value is kept only if getImageUrl throws IOException. When the config is
                // not loaded, the old-format path is used.
                String url = "http://wwww.asdfsdfdsfdsfdsfsdafsdfsdff.com";
                try {
                    url = getImageUrl( mConfig == null ? false : mConfig.shouldUseNewFormatPlayerImageURLs(),
                            playerData.player);
                } catch (IOException exio) {
                    // Keep the fallback URL.
                }
                ImageManager.Instance.setNetworkViewImage(url, mPlayerImage, R.drawable.player_stat_default, R.drawable.player_stat_default);
            }

            // Both branches end by hiding the progress indicator; column names are set only when
            // data is present.
            mAdapter.dataChanged(playerData);
            setupColumnNames();
        } else {
            mAdapter.dataChanged(null);
        }
        showLoadingAnimation(false);
    }

    /**
     * True when pos, dobmmddyyy, height and hcc are all empty and weight is below 1.
     */
    boolean isPlayerBioEmpty(PlayerInfo pi) {
        return TextUtils.isEmpty(pi.pos) && TextUtils.isEmpty(pi.dobmmddyyy) &&
                TextUtils.isEmpty(pi.height) && TextUtils.isEmpty(pi.hcc) && pi.weight < 1;
    }

    /**
     * Maps the metadata's player stats columns onto the four list columns. The first entry becomes
     * column 1, then entries are taken from the end for columns 4, 3 and 2. For example
     * [A,B,C,D,E] gives 1=A, 4=E, 3=D, 2=C, and B is not shown. With [A,B], columns 2 and 3 get no
     * name.
     */
    void setupColumnNames() {
        String Col1Name = null, Col2Name = null, Col3Name = null, Col4Name = null;

        StatsMetaData obj = StatsManager.Instance.GetStatMetaData();

        MetaEntry statCol;

        if ((obj != null) && (obj.playerstatscolumns != null) && (!obj.playerstatscolumns.isEmpty())) {
            List<MetaEntry> columns = new ArrayList<MetaEntry>();
            // The metadata list is copied so that the removals below leave the list in
            // StatsManager unchanged.
            columns.addAll(obj.playerstatscolumns);

            statCol = columns.remove(0);
            if (statCol != null) {
                mCol1FieldName = statCol.fld;
                Col1Name = statCol.name;
            }

            if (!columns.isEmpty()) {
                statCol = columns.remove(columns.size() - 1);
                if (statCol != null) {
                    mCol4FieldName = statCol.fld;
                    Col4Name = statCol.name;
                }
            }

            if (!columns.isEmpty()) {
                statCol = columns.remove(columns.size() - 1);
                if (statCol != null) {
                    mCol3FieldName = statCol.fld;
                    Col3Name = statCol.name;
                }
            }

            if (!columns.isEmpty()) {
                statCol = columns.remove(columns.size() - 1);
                if (statCol != null) {
                    mCol2FieldName = statCol.fld;
                    Col2Name = statCol.name;
                }
            }
        }

        // Defaults for the first and last columns when the metadata doesn't supply them.
        if (TextUtils.isEmpty(Col1Name))
            Col1Name = getString(R.string.STATS);
        if (TextUtils.isEmpty(Col4Name))
            Col4Name = getString(R.string.SEASON);

        if (TextUtils.isEmpty(mCol1FieldName)) mCol1FieldName = "desc";
        if (TextUtils.isEmpty(mCol4FieldName)) mCol4FieldName = "val";

        // A header whose name is empty is hidden. Columns 2 and 3 have no default name, so their
        // headers disappear when the metadata has too few entries.
        if (mListHeader1 != null) {
            WidgetHelper.setSafeText(mListHeader1, Col1Name);
            mListHeader1.setVisibility(TextUtils.isEmpty(Col1Name) ? TextView.GONE : TextView.VISIBLE);
        }

        if (mListHeader2 != null) {
            WidgetHelper.setSafeText(mListHeader2, Col2Name);
            mListHeader2.setVisibility(TextUtils.isEmpty(Col2Name) ? TextView.GONE : TextView.VISIBLE);
        }

        if (mListHeader3 != null) {
            WidgetHelper.setSafeText(mListHeader3, Col3Name);
            mListHeader3.setVisibility(TextUtils.isEmpty(Col3Name) ? TextView.GONE : TextView.VISIBLE);
        }

        if (mListHeader4 != null) {
            WidgetHelper.setSafeText(mListHeader4, Col4Name);
            mListHeader4.setVisibility(TextUtils.isEmpty(Col4Name) ? TextView.GONE : TextView.VISIBLE);
        }
    }

    /**
     * Builds the picture URL for a player. The old format picks a density folder and derives a
     * path from player_ps using FileHelper. The new format asks ImageManager for a
     * density-specific thumbnail of player_ps. Each path returns its own fixed fallback value when
     * it cannot build one.
     */
    private String getImageUrl( boolean useNewFormat, PlayerInfo player ) throws IOException
    {
        String Url = "http://wwww.asdfsdfdsfdsfdsfsdafsdfsdff.com";

        // A missing player, an empty player_ps, or a player_ps that is exactly ".png" in any case
        // returns the first fallback.
        if ( player == null || TextUtils.isEmpty(player.player_ps)
             || ( 0 == ".png".compareToIgnoreCase(player.player_ps) ) )
            return Url;

        if ( false == useNewFormat )
        {
            CoreApplication.getInstance().getDisplayDensity();
            String dir = "drawable-mdpi";

            // Density codes 3 and 4 select drawable-hdpi, 5 and 6 select drawable-xhdpi, and any
            // other code keeps drawable-mdpi.
            switch (CoreApplication.getInstance().getDisplayDensity())
            {
                case 3:
                case 4:
                    dir = "drawable-hdpi";
                    break;
                case 5:
                case 6:
                    dir = "drawable-xhdpi";
                    break;
                default:
                    break;
            }

            String assetPath = FileHelper.appendFileNamePath(player.player_ps, dir);
            // The "@2x" suffix is replaced with an empty string in the path derived from player_ps
            // and the folder.
            Url = FileHelper.replaceFileNameSuffix(assetPath, "@2x", "");

            return Url;
        }

        // The new-format path returns this second fallback when player_hs does not parse as a URL
        // or the thumbnail lookup throws.
        Url = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
        try
        {
            //
            // player_hs must be a valid URL before the server thumbnail is used...
            //
            URL unused = new URL(player.player_hs);

            // The thumbnail is built from player_ps; player_hs is only parsed as a gate and its
            // value is not used.
            Url = ImageManager.Instance.getDensitySpecThumbUrl(player.player_ps);
        }
        catch ( MalformedURLException e )
        {
            // Do nothing..
        }
        catch ( IOException e )
        {
            // Do nothing..
        }

        return Url;
    }

    /**
     * Calls showProgress only when the requested state differs from mShowingLoading, so the
     * options menu is not invalidated on every redundant call.
     */
    private void showLoadingAnimation(boolean show) {
        if (show) {
            if (!mShowingLoading) {
                // The flag must be set before showProgress, because showProgress reads
                // mShowingLoading rather than its parameter.
                mShowingLoading = true;
                showProgress(true);
            }
        } else {
            if (mShowingLoading) {
                mShowingLoading = false;
                showProgress(false);
            }
        }
    }

    /**
     * Sets the activity's indeterminate progress from mShowingLoading and refreshes its options
     * menu. It does nothing when the fragment is detached, and any exception is logged instead of
     * thrown.
     */
    private void showProgress(boolean show) {
        try {
            FragmentActivity fa = getActivity();
            if (fa != null) {
                fa.setProgressBarIndeterminateVisibility(mShowingLoading);
                fa.supportInvalidateOptionsMenu();
            }

        } catch (Exception ex) {
            Logger.e("Exception while showing inderminate progress...");
        }
    }

    /**
     * List adapter over the stats of one PlayerStats. It binds each StatEntry to up to four cells,
     * following the column field names chosen by setupColumnNames.
     */
    public class PlayerStatsAdapter extends BaseAdapter {
        private PlayerStats datalist;
        private Context ctx;

        public PlayerStatsAdapter(Context context, PlayerStats data) {
            datalist = data;
            ctx = context;
        }

        /**
         * Replaces the data and asks the list to redraw; null empties the list.
         */
        public void dataChanged(PlayerStats data) {
            datalist = data;
            PlayerStatsAdapter.this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {

            // Create a new view into the list.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) ctx
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.row_player_stats, null);
            }

            // ListView calls getView only for positions below getCount, which is 0 while datalist
            // is null, so datalist is non-null here.
            StatEntry entry = datalist.stats.get(position);
            if (entry != null) {
                // The holder is cached in the row's tag, so a recycled row skips the findViewById
                // lookups.
                ViewHolder vh = (ViewHolder) row.getTag();
                if (vh == null) {
                    vh = new ViewHolder();
                    vh.statColumn1 = (TextView) row.findViewById(R.id.tvColumn1Val);
                    vh.statColumn2 = (TextView) row.findViewById(R.id.tvColumn2Val);
                    vh.statColumn3 = (TextView) row.findViewById(R.id.tvColumn3Val);
                    vh.statColumn4 = (TextView) row.findViewById(R.id.tvColumn4Val);
                }

                vh.index = position;

                setStatFieldVal(vh.statColumn1, entry, mCol1FieldName);
                setStatFieldVal(vh.statColumn2, entry, mCol2FieldName);
                setStatFieldVal(vh.statColumn3, entry, mCol3FieldName);
                setStatFieldVal(vh.statColumn4, entry, mCol4FieldName);

                row.setTag(vh);
            }

            return row;
        }

        @Override
        public int getCount() {
            // Returns 0 when there is no data; otherwise one row per stat entry.
            return datalist != null ? datalist.stats.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (datalist != null && ((position >= 0) && (position < datalist.stats.size()))) ? datalist.stats.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself, or 0 when there is no data or the position is out of
            // range.
            return (datalist != null && ((position >= 0) && (position < datalist.stats.size()))) ? position : 0;
        }

        /**
         * Matches the field name case-insensitively against desc, val, val2 and val3 and shows
         * that value. A null entry, a null name or any other name hides the cell, so rebinding a
         * recycled row also updates its visibility.
         */
        private void setStatFieldVal(TextView textView, StatEntry stat, String fieldName) {
            boolean hide = true;

            if ((stat != null) && (fieldName != null)) {
                hide = false;

                if (0 == ("desc".compareToIgnoreCase(fieldName))) {
                    WidgetHelper.setSafeText(textView, stat.desc);
                } else if (0 == ("val".compareToIgnoreCase(fieldName))) {
                    WidgetHelper.setSafeText(textView, stat.val);
                } else if (0 == ("val2".compareToIgnoreCase(fieldName))) {
                    WidgetHelper.setSafeText(textView, stat.val2);
                } else if (0 == ("val3".compareToIgnoreCase(fieldName))) {
                    WidgetHelper.setSafeText(textView, stat.val3);
                } else {
                    // Somehow we ended up with a mapping we don't support...
                    hide = true;
                }
            }
            if (textView != null)
                textView.setVisibility(hide ? TextView.GONE : TextView.VISIBLE);
        }
    }

    private class ViewHolder {
        TextView statColumn1;
        TextView statColumn2;
        TextView statColumn3;
        TextView statColumn4;
        int index;
    }
}
