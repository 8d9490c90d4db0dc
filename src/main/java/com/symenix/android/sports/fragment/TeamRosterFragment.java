/*
 * Shows a team's roster in a ListView, one row per player, and opens a player stats screen when a
 * row is tapped. onCreate loads a shared layout config once and builds an adapter with no data.
 * onCreateView attaches the adapter and starts the TeamInfo loader, and updateUI pushes each
 * result's roster into the adapter. The adapter's getView picks one of two row layouts from the
 * config style, fills it through a cached ViewHolder, and loads a thumbnail whose URL comes from
 * getImageUrl; the playerId stored in each holder is what onItemClick passes on.
 */
package com.symenix.android.sports.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.config.ConfigLoader;
import com.symenix.android.base.helper.FileHelper;
import com.symenix.android.sports.R;
import com.symenix.android.sports.activity.PlayerStatsActivity;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.StatsManager;
import com.melvoto.android.core.config.fragment.sports.TeamRosterFragmentConfig;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.sal.stats.StatsRequestType;
import com.melvoto.android.core.sal.stats.TeamInfo;
import com.melvoto.android.core.sal.stats.TeamPlayer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class TeamRosterFragment extends StatsBaseFragment<TeamInfo> implements AdapterView.OnItemClickListener {

    /**
     * Static, so the config parsed from the raw resource is shared by every instance in the
     * process and is read again only while it is still null; getView falls back to style 1 when it
     * is null.
     */
    private static TeamRosterFragmentConfig mConfig;

    private ListView mListView;
    private RosterAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (mConfig == null) {
            mConfig = ConfigLoader.getConfigObject(getActivity(), R.raw.fragment_team_roster_config, TeamRosterFragmentConfig.class);
        }

        super.onCreate(savedInstanceState);

        // Built with no list, so getCount returns 0 until updateUI supplies a roster; it exists
        // before onCreateView hands it to the ListView.
        mAdapter = new RosterAdapter(getActivity(), null);

        setHasOptionsMenu(true);
    }

    @Override
    protected void updateUI(TeamInfo data) {
        // A null result clears the list rather than leaving the previous roster on screen.
        if (data != null) {
            mAdapter.dataChanged(data.roster);
        }else{
            mAdapter.dataChanged(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_teamroster, container, false);
        mListView = (ListView) rootView.findViewById(R.id.teamRoster);
        mListView.setAdapter(mAdapter);
        // With the PBA source no click listener is set, so rows there never open
        // PlayerStatsActivity.
        if (StatsManager.Instance.getStatsSource() != StatsBaseFragment.StatsSource.PBA) {
            mListView.setOnItemClickListener(this);
        }
        // Starts the TeamRoster loader for a TeamInfo request; the roster reaches the adapter
        // through the updateUI override.
        initLoader(LoaderID.TeamRoster.getValue(), StatsRequestType.TeamInfo);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is set only after a row is bound to a non-null player, so taps on rows without a
        // holder do nothing.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if(viewHolder != null)
        {
            Intent intent = new Intent(getActivity(), PlayerStatsActivity.class);
            Bundle b = new Bundle();
            // The key "playerId" is how the player stats screen receives the id, so it must match
            // what that activity reads.
            b.putString("playerId", viewHolder.playerId);
            intent.putExtras(b); //Put your id to your next Intent
            startActivity(intent);
        }
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row; playerId ties the row
     * to its player for clicks.
     */
    private class ViewHolder{
        String playerId;
        TextView playerNum, playerName, playerPos, playerHeight, playerWeight, poundSign;
        NetworkImageView playerThumb;
    }

    public class RosterAdapter extends BaseAdapter {

        private List<TeamPlayer> datalist;
        private Context ctx;

        public RosterAdapter(Context context, List<TeamPlayer> data) {
            super();
            datalist = data;
            ctx = context;
        }

        /**
         * Replaces the list reference and redraws; null is allowed and gives an empty list.
         */
        public void dataChanged(List<TeamPlayer> data) {
            datalist = data;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder = null;
            // Style 1 uses the roster row with separate fields; any other value uses the block
            // layout, where number, position, height and weight are joined into one text.
            int style = mConfig == null ? 1 : mConfig.getStyleType();


            if (view == null) {
                LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Because the style comes from the static config, a recycled view already has the
                // current style's layout, so its cached holder fits.
                view = vi.inflate(style == 1 ? R.layout.row_team_roster : R.layout.feed_swipable_block2, null);
            }

            TeamPlayer player = datalist.get(position);

            if (player != null) {
                viewHolder = (ViewHolder)view.getTag();
                // A recycled row keeps its holder in the tag, so the view lookups run only for
                // newly inflated rows.
                if(viewHolder == null){
                    viewHolder = new ViewHolder();
                    viewHolder.poundSign = ((TextView)view.findViewById(R.id.tvPoundSign));
                    viewHolder.playerNum = ((TextView)view.findViewById(style == 1 ? R.id.tvPlayerNum : R.id.title2));
                    viewHolder.playerName = ((TextView)view.findViewById(style == 1 ? R.id.tvPlayerName : R.id.title1));
                    viewHolder.playerPos = ((TextView)view.findViewById(R.id.tvPos));
                    viewHolder.playerHeight = ((TextView)view.findViewById(R.id.tvHeight));
                    viewHolder.playerWeight = ((TextView)view.findViewById(R.id.tvWeight));
                    viewHolder.playerThumb = ((NetworkImageView)view.findViewById(style == 1 ? R.id.playerThumb : R.id.mainImage));
                }

                // Refreshed on every bind, since recycled rows move between players.
                viewHolder.playerId = player.playerId;

                if (viewHolder.playerName != null)
                    viewHolder.playerName.setText(player.fname + " " + player.lname);

                if (style == 1) {
                    if (viewHolder.poundSign != null)
                        viewHolder.poundSign.setVisibility(TextUtils.isEmpty(player.num) ? View.GONE : View.VISIBLE);

                    if (viewHolder.playerNum != null)
                        viewHolder.playerNum.setText(player.num);

                    if (viewHolder.playerPos != null)
                        viewHolder.playerPos.setText(player.pos);

                    if (viewHolder.playerHeight != null)
                        viewHolder.playerHeight.setText(player.height);

                    if (viewHolder.playerWeight != null) {
                        String wt = "";
                        // A null weight or "0lb" in any case shows as empty. For "190lb" the split
                        // gives "190", shown as "190" plus the LBS string. For "lb" the split
                        // yields an empty array, str[0] throws, and the catch leaves the text
                        // empty.
                        if (player.weight != null && "0lb".compareToIgnoreCase(player.weight) != 0) {
                            try {
                                String str[] = player.weight.split("lb");
                                wt = String.format("%s %s", str[0], getString(R.string.LBS));
                            } catch (Exception e) {
                            }
                        }

                        viewHolder.playerWeight.setText(wt);
                    }
                } else{
                    if (viewHolder.playerNum != null) {
                        String playerStat = "";
                        // Only reached when style is not 1, which happens only when mConfig was
                        // loaded, so it is non-null here.
                        String separator = mConfig.getStatSeparator();
                        // Each non-empty field is appended, and the separator is added only after
                        // something is already present. With separator ", ", num "23", pos "G",
                        // empty height and weight "190lb" give "#23, G, 190" followed by a space
                        // and the LBS string.
                        if(!TextUtils.isEmpty(player.num))
                            playerStat += "#" + player.num;
                        if(!TextUtils.isEmpty(player.pos))
                        {
                            if(!playerStat.isEmpty())
                                playerStat += separator;
                            playerStat += player.pos;
                        }
                        if(!TextUtils.isEmpty(player.height))
                        {
                            if(!playerStat.isEmpty())
                                playerStat += separator;
                            playerStat +=player.height;
                        }
                        if(!TextUtils.isEmpty(player.weight))
                        {
                            if(!playerStat.isEmpty())
                                playerStat += separator;
                            try {
                                // Unlike style 1, "0lb" is not skipped here; a weight of "lb"
                                // throws after the separator was added, so nothing follows it.
                                String str[] = player.weight.split("lb");
                                playerStat += str[0] + " " + getString(R.string.LBS);
                            } catch (Exception e) {}
                        }

                        viewHolder.playerNum.setText(playerStat);
                    }
                }

                // These three sources keep the thumbnail's layout size and use roster_default; all
                // others resize it to a square of team_roster_list_item_height and use
                // player_stat_default for both placeholder images.
                if (StatsManager.Instance.getStatsSource() == StatsBaseFragment.StatsSource.PBA
                        || StatsManager.Instance.getStatsSource() == StatsBaseFragment.StatsSource.OHL
                        || StatsManager.Instance.getStatsSource() == StatsBaseFragment.StatsSource.WHL) {
                    ImageManager.Instance.setNetworkViewImage(getImageUrl(mConfig != null && mConfig.shouldUseNewFormatPlayerImageURLs(), player), viewHolder.playerThumb, R.drawable.roster_default, R.drawable.roster_default);
                } else {
                    ViewGroup.LayoutParams layoutParams = viewHolder.playerThumb.getLayoutParams();
                    layoutParams.width = (int) getResources().getDimension(R.dimen.team_roster_list_item_height);
                    layoutParams.height = (int) getResources().getDimension(R.dimen.team_roster_list_item_height);
                    viewHolder.playerThumb.setLayoutParams(layoutParams);

                    ImageManager.Instance.setNetworkViewImage(getImageUrl(mConfig != null && mConfig.shouldUseNewFormatPlayerImageURLs(), player), viewHolder.playerThumb, R.drawable.player_stat_default, R.drawable.player_stat_default);
                }

                // Stored after binding, so onItemClick and later recycling find the holder.
                view.setTag(viewHolder);
            }

            return view;
        }

        @Override
        public int getCount() {
            return datalist != null ? datalist.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return datalist != null && position >= 0 && position < datalist.size() ? datalist.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the id; out-of-range positions give 0.
            return datalist != null && position >= 0 && position < datalist.size() ? position : 0;
        }

        /**
         * Returns the fixed string set in the last else branch when player_hs is empty or equals
         * ".png", ignoring case.
         */
        private String getImageUrl(boolean newFormat, TeamPlayer player) {
            String result = "";
            if (!TextUtils.isEmpty(player.player_hs)
                    && ".png".compareToIgnoreCase(player.player_hs) != 0) {

                if (newFormat) {
                    result = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
                    // In the new format the fixed string assigned first stays the result unless
                    // player_hs parses as a URL, in which case ImageManager builds a
                    // density-specific thumbnail URL from it.
                    try {
                        new URL(player.player_hs);
                        result = ImageManager.Instance.getDensitySpecThumbUrl(player.player_hs);
                    } catch (MalformedURLException e) {
                    } catch (IOException e) {
                    }
                } else {
                    // The display density picks a folder: below 5 gives drawable-mdpi, exactly 5
                    // gives drawable-hdpi, 6 or more gives drawable-xxhdpi. The folder is added to
                    // player_hs through FileHelper, and FileHelper is then called to replace the
                    // "@2x" suffix with an empty string.
                    int density = CoreApplication.getInstance().getDisplayDensity();
                    String folder = density < 5 ? "drawable-mdpi" : density < 6 ? "drawable-hdpi" : "drawable-xxhdpi";
                    result = FileHelper.replaceFileNameSuffix(FileHelper.appendFileNamePath(player.player_hs, folder), "@2x", "");
                }
            } else {
                result = "http://wwww.asdfsdfdsfdsfdsfsdafsdfsdff.com";
            }
            return result;
        }
    }
}
