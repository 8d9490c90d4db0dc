/*
 * Shows the signed-in user's reward redemption history as a list fed by a CursorLoader on the
 * app's content provider, under a summary of points earned and redeemed. onCreateView builds the
 * list with a header row and starts the loader, and onCreateLoader queries the rows for the
 * current user id. onLoadFinished refreshes the header and the summary before handing the cursor
 * to the inner adapter, which parses each row's reward JSON into a Reward for display. onResume
 * redraws the summary from the account RewardsManager already holds and asks RewardsManager to
 * reload the redemption history.
 */
package com.symenix.android.sports.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.util.JsonDateSerializer;
import com.symenix.android.base.util.Logger;
import com.symenix.android.sports.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.RewardsManager;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.provider.TeamAppProvider;
import com.melvoto.android.core.sal.rewards.Account;
import com.melvoto.android.core.sal.rewards.Reward;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;

public class RewardHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private ListView mList;
    /**
     * Created in onCreate with no cursor, so it exists before onCreateView attaches it to the
     * list; the loader callbacks swap cursors into it.
     */
    private CursorAdapter mCursorAdapter;
    private TextView mTvHeader;
    /**
     * Header row added to the list; its text view is shown only while there are no rows.
     */
    private View mHeaderView;
    private TextView mTvEarned;
    private TextView mTvRedeemed;
    private TextView mTvAvail;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Flags 0 means the adapter registers no content observer of its own, so it depends on the
        // loader to supply and replace cursors.
        this.mCursorAdapter = new RewardHistoryCursorAdapter(getActivity(), null, 0);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The summary is drawn first from whatever account RewardsManager already holds, and then
        // a reload of the redemption history is requested.
        updateSummary();
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.fragment_rewards, container, false);

        this.mTvAvail = (TextView) view.findViewById(R.id.availablePoints);
        this.mTvRedeemed = (TextView) view.findViewById(R.id.availablePointsLabel);
        this.mTvEarned = (TextView) view.findViewById(R.id.totalPoints);
        this.mList = (ListView) view.findViewById(R.id.listRewards);

        if (this.mList != null)
        {
            // Inflated with no parent because the ListView adds it as a header row, not as a child
            // of the layout.
            this.mHeaderView = inflater.inflate(R.layout.row_rewards_header, null);
            this.mTvHeader = (TextView) this.mHeaderView.findViewById(R.id.header);

            if (this.mTvHeader != null)
                this.mTvHeader.setVisibility(View.GONE);

            // The header is not selectable, and header dividers are off so no divider is drawn
            // under it.
            this.mList.addHeaderView(this.mHeaderView, null, false);
            this.mList.setHeaderDividersEnabled(false);
            this.mList.setAdapter(this.mCursorAdapter);
        }

        // Uses the activity's loader manager, so the loader is keyed by the MyRewardsHistory id at
        // activity level; initLoader reuses an existing loader with that id along with its last
        // result.
        getActivity().getSupportLoaderManager().initLoader(StatsBaseFragment.LoaderID.MyRewardsHistory.getValue(), null, this);

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
    {
        String[] projection = {"_id", "reward_json", "redemption_date" };
        String userId = AuthManager.Instance.getUserId();

        // An empty user id is replaced by a fixed placeholder so the selection argument is never
        // empty.
        if (TextUtils.isEmpty(userId))
        {
            Logger.e("Error: user id is empty. Cannot view my rewards history information.");
            userId = "AnUnknownUser";
        }

        String selection = "user_id=?";
        String[] selectionArgs = { userId };

        String sortBy = null;

        // getString needs an attached fragment; when detached, the query is sent with a null sort
        // order.
        if (isAdded())
            sortBy = getString(R.string.my_rewards_reward_list_sort_order);

        CursorLoader loader = new CursorLoader(
                getActivity(), 
                TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.MyRewardsHistory),
                projection, 
                selection, 
                selectionArgs, 
                sortBy); 

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // Header visibility and the summary are refreshed before the swap; changeCursor closes the
        // previous cursor.
        updateListHeader(cursor);
        updateSummary();
        this.mCursorAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Leaves the adapter holding no reference to the cursor the loader is about to release.
        this.mCursorAdapter.changeCursor(null);
    }

    private void loadData()
    {
        RewardsManager.Instance.loadRedemptionHistory();
    }

    private void updateListHeader(Cursor cursor)
    {
        if (this.mList != null)
        {
            // A null cursor and a zero-row cursor are treated the same: the header text is made
            // visible.
            if (cursor == null || cursor.getCount() == 0)
            {
                if (this.mTvHeader != null)
                    this.mTvHeader.setVisibility(View.VISIBLE);
                else if (this.mHeaderView != null)
                    this.mList.removeHeaderView(this.mHeaderView);
            }
            else
            {
                // With rows present the header text is hidden; as in the empty case, a header row
                // without a text view is removed from the list instead.
                if (this.mTvHeader != null)
                    this.mTvHeader.setVisibility(View.GONE);
                else if (this.mHeaderView != null)
                    this.mList.removeHeaderView(this.mHeaderView);
            }
        }
    }

    private void updateSummary()
    {
        Account acct = RewardsManager.Instance.getAccount();

        // Nothing changes until RewardsManager has an account and the fragment is attached, since
        // getString needs a context.
        if (acct != null && isAdded())
        {
            DecimalFormat formatter = new DecimalFormat("#,###,###");
            WidgetHelper.setSafeText(this.mTvRedeemed, getString(R.string.Pts_Redeemed));
            // The availablePoints view shows earned minus available, which the previous line
            // labels as redeemed; for example, 12500 earned and 3000 available shows 9,500 in an
            // English locale.
            WidgetHelper.setSafeText(this.mTvAvail, formatter.format((acct.getTotalPointsEarned() - acct.getTotalPointsAvailable())));
            // totalPoints shows the earned total with grouping separators followed by its label,
            // for example 12,500 and then the Total_Points_Earned string.
            WidgetHelper.setSafeText(this.mTvEarned, String.format("%s %s", formatter.format(acct.getTotalPointsEarned()), getString(R.string.Total_Points_Earned)));
        }
    }



    /**
     * Kept in each row view's tag so bindView looks up the child views only the first time that
     * view is bound.
     */
    private class ViewHolder
    {
        public TextView title;
        public TextView desc;
        public TextView date;
        public NetworkImageView img;
    }

    /**
     * Inflates row_rewards rows and fills them from the reward_json and redemption_date columns of
     * the loader's cursor.
     */
    public class RewardHistoryCursorAdapter extends CursorAdapter
    {
        public RewardHistoryCursorAdapter(Context context, Cursor cursor, int flags)
        {
            super(context, cursor, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) 
        {
            // Inflated without a parent; bindView does all of the filling.
            return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_rewards, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) 
        {
            // Bind the row view to a Reward

            ViewHolder vh = (ViewHolder) view.getTag();

            if (vh == null)
            {
                vh = new ViewHolder();
                vh.title = (TextView) view.findViewById(R.id.points);
                vh.desc = (TextView) view.findViewById(R.id.description);
                vh.date = (TextView) view.findViewById(R.id.expiry);
                vh.img = (NetworkImageView) view.findViewById(R.id.imgImage);

                // The row text colour is set once per row view, and only if the fragment is
                // attached when that view is first bound.
                if (isAdded())
                {
                    int textColor = getResources().getColor(R.color.rewards_history_list_item_font_color);
                    vh.title.setTextColor(textColor);
                    vh.desc.setTextColor(textColor);
                    vh.date.setTextColor(textColor);
                }
            }

            Reward reward = null;

            try
            {
                // Any failure while reading or parsing, including a missing column, falls back to
                // an empty Reward so the row still binds.
                String json = cursor.getString(cursor.getColumnIndex("reward_json"));
                // Use Gson to deserialize the JSON
                GsonBuilder gsonBuilder = new GsonBuilder();
                // Dates inside the JSON go through JsonDateSerializer; a new Gson is built for
                // every bind.
                gsonBuilder.registerTypeAdapter(Date.class, new JsonDateSerializer(false));
                Gson gson = gsonBuilder.create();
                reward = gson.fromJson(json, Reward.class);
            }
            catch (Exception e) { reward = new Reward(); }

            // Gson returns null for null or empty JSON, so this covers a row with no reward data.
            if (reward == null)
                reward = new Reward();

            // The redemption date from its own column replaces any end date from the JSON; a
            // missing or unparseable value leaves the end date null, which hides the date line.
            try   { reward.setEndDate(DateTimeHelper.parseCloudDate(cursor.getString(cursor.getColumnIndex("redemption_date")))); }
            catch (Exception e) { reward.setEndDate((Date) null); }

            // Title
            String redeemText = "";

            // Every row's first line is the same Redeemed label, and the reward title goes to the
            // description view.
            if (isAdded())
                redeemText = getString(R.string.Redeemed);

            WidgetHelper.setSafeText(vh.title, redeemText);
            String title = (reward.getTitle() == null) ? "" : reward.getTitle();
            WidgetHelper.setSafeText(vh.desc, title);
            // Expiry Date

            String expiryText = "";

            if (reward.getEndDate() != null)
            {
                try 
                {
                    expiryText = DateTimeHelper.formatCloudDate(reward.getEndDate());

                    // Points are appended only when they parse as an integer; for example, "250"
                    // gives the formatted date, " - " and the nPts plural for 250, while "abc"
                    // leaves only the date.
                    if (!TextUtils.isEmpty(reward.getPoints()))
                    {
                        try 
                        {
                            expiryText = expiryText + " - " + getResources().getQuantityString(R.plurals.nPts, Integer.valueOf(reward.getPoints()), Integer.valueOf(reward.getPoints()));
                        } 
                        catch (NumberFormatException nfe)    {}
                    }
                }
                catch (Exception e) {}
            }

            if (vh.date != null)
                vh.date.setVisibility((TextUtils.isEmpty(expiryText)) ? View.GONE : View.VISIBLE);

            WidgetHelper.setSafeText(vh.date, expiryText);

            // Tag
            view.setTag(vh);

            String imgUrl = reward.getThumbUrl();

            try 
            {
                // Constructing a URL only checks its syntax; a null or malformed thumb URL is
                // replaced by a fixed string before the image request.
                new URL(imgUrl);
            }
            catch (MalformedURLException e) 
            {
                imgUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";  // Invalid URL
            }

            // Image
            if (vh.img != null && imgUrl != null)
                ImageManager.Instance.setNetworkViewImage(imgUrl, vh.img, R.drawable.reward_icon, R.drawable.reward_icon);
        }
    }
}
