/*
 * Shows the user's reward point totals and a list of rewards read from a content provider, and
 * opens the redeem screen when a row is tapped. On resume, the summary is drawn from the cached
 * account and a refresh starts; when that refresh completes, the summary is redrawn and a reward
 * listing load is requested. The list comes from a CursorLoader, and each loader result both swaps
 * the adapter cursor and redraws the summary. The adapter builds a Reward per row and keeps it in
 * the row's ViewHolder tag, which onClick reads back to pass to the redeem activity.
 */
package com.symenix.android.sports.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import com.symenix.android.sports.R;
import com.symenix.android.sports.activity.RewardRedeemActivity;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.RewardsManager;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.interfaces.OperationListener;
import com.melvoto.android.core.provider.TeamAppProvider;
import com.melvoto.android.core.sal.rewards.Account;
import com.melvoto.android.core.sal.rewards.Reward;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

public class RewardsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener
{
	/**
	 * Point total views; written only through updateSummary, which leaves them alone until the
	 * fragment is added.
	 */
	private TextView mTvAvail;
	private TextView mTvEarned;

	private ListView mList;
	/**
	 * Created in onCreate with no cursor, so the list stays empty until onLoadFinished supplies
	 * one.
	 */
	private CursorAdapter mCursorAdapter;

	public RewardsFragment()
	{

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The fragment itself is the row click listener, so every bound row calls this class's
		// onClick.
		mCursorAdapter = new RewardsCursorAdapter(getActivity(), null, this, 0);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Shows any cached account totals at once, before the refresh started by loadData returns.
		updateSummary();
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_rewards, container, false);

		mTvAvail = (TextView) view.findViewById(R.id.availablePoints);
		mTvEarned = (TextView) view.findViewById(R.id.totalPoints);

		mList = (ListView) view.findViewById(R.id.listRewards);
		if (mList != null)
		{
			mList.setAdapter(mCursorAdapter);
		}

		// Registers with the activity's loader manager under the MyRewardsList id; onCreateLoader
		// builds the query for that id.
		getActivity().getSupportLoaderManager().initLoader(StatsBaseFragment.LoaderID.MyRewardsList.getValue(), null, this);

		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
	{
		// Set these to null for now
		String selection = null;
		String[] selectionArgs = null;
		String sortBy = null;

		// These names must match the columns bindView reads by name; CursorAdapter also needs the
		// "_id" column.
		String[] projection =
				{
						"_id",
						"reward_id",
						"points",
						"title",
						"subtitle",
						"sponsor",
						"image_file",
						"thumb_file",
						"end_date"
				};

		// getString needs an attached fragment, so when not added the query runs with no sort
		// order.
		if (isAdded()) sortBy = getString(R.string.my_rewards_redeemed_list_sort_order);

		// Use the TeamAppProvider to get the proper content Uri for the loader ID provided
		Uri uri = TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.MyRewardsList);
		return new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, sortBy);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		updateSummary();
		// changeCursor also closes the previous cursor.
		mCursorAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the adapter's hold on the loader's cursor before the loader releases it.
		mCursorAdapter.changeCursor(null);
	}

	@Override
	public void onClick(View v)
	{
		// The row was selected so get the reward data (if present) and start the redeem activity.
		ViewHolder vh = (ViewHolder) v.getTag();
		// The tag is set in bindView; a row without a Reward does nothing.
		if (vh != null && vh.reward != null)
		{
			Intent activityIntent = new Intent(getActivity(), RewardRedeemActivity.class);
			activityIntent.putExtra("parceldata", vh.reward);
			startActivityForResult(activityIntent, 1);
		}
	}

	private void loadData()
	{
		// errorCode is not checked, so the summary redraw and the "all" listing request run after
		// a failed refresh too.
		RewardsManager.Instance.refreshAccountInfo(new OperationListener()
		{
			@Override
			public void onOperationComplete(int errorCode, String errorMessage)
			{
				updateSummary();
				RewardsManager.Instance.loadRewardListing("all");
			}
		});
	}

	private void updateSummary()
	{
		Account acct = RewardsManager.Instance.getAccount();
		if (acct != null)
		{
			if (isAdded())
			{
				// Groups thousands under the default locale, e.g. 1234567 becomes "1,234,567" in
				// an English locale.
				DecimalFormat formatter = new DecimalFormat("#,###,###");

				WidgetHelper.setSafeText(mTvAvail, formatter.format(acct.getTotalPointsAvailable()));
				// Produces text such as "12,500 " followed by the localized earned label.
				WidgetHelper.setSafeText(mTvEarned, String.format("%s %s", formatter.format(acct.getTotalPointsEarned()), getString(R.string.Total_Points_Earned)));
			}
		}
	}

	/**
	 * Inner, non-static class so bindView can use the fragment's getResources, getString and
	 * isAdded.
	 */
	public class RewardsCursorAdapter extends CursorAdapter
	{
		private View.OnClickListener mClickListener;

		public RewardsCursorAdapter(Context context, Cursor cursor, View.OnClickListener listItemClickListener, int flags)
		{
			super(context, cursor, flags);

			mClickListener = listItemClickListener;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the row root's layout params are not applied.
			View view = inflater.inflate(R.layout.row_rewards, null);

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// take advantage of views saved with view.setTag(object); and view.getTag();
			ViewHolder vh = null;
			Object tag = view.getTag();
			// Reuses the holder from a recycled view so the findViewById lookups run once per row
			// view.
			if (tag != null) vh = (ViewHolder) tag;
			if (vh == null)
			{
				vh = new ViewHolder();
				vh.title = (TextView) view.findViewById(R.id.points);
				vh.desc = (TextView) view.findViewById(R.id.description);
				vh.date = (TextView) view.findViewById(R.id.expiry);
				vh.img = (NetworkImageView) view.findViewById(R.id.imgImage);
			}

			Reward reward = new Reward();
			reward.setRewardId(cursor.getInt(cursor.getColumnIndex("reward_id")));
			reward.setPoints(cursor.getInt(cursor.getColumnIndex("points")));
			reward.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			reward.setSubtitle(cursor.getString(cursor.getColumnIndex("subtitle")));
			reward.setSponsor(cursor.getString(cursor.getColumnIndex("sponsor")));
			try
			{
				// A missing or unparsable end date is ignored and leaves the end date unset, which
				// hides the expiry line below.
				reward.setEndDate(DateTimeHelper.parseCloudDate(cursor.getString(cursor.getColumnIndex("end_date"))));
			}
			catch (Exception e)
			{
			}

			reward.setImageFilename(cursor.getString(cursor.getColumnIndex("image_file")));
			reward.setThumbFilename(cursor.getString(cursor.getColumnIndex("thumb_file")));

			String txt = "";
			if (!TextUtils.isEmpty(reward.getPoints()))
			{
				try
				{
					// getPoints is parsed as an integer; text that is not a number leaves the
					// label empty. The count picks the plural form, e.g. 1 gives the singular, 250
					// the plural with 250 inserted.
					txt = getResources().getQuantityString(R.plurals.nPts, Integer.valueOf(reward.getPoints()), Integer.valueOf(reward.getPoints()));
				}
				catch (NumberFormatException nfe)
				{
				}
			}
			WidgetHelper.setSafeText(vh.title, txt);

			txt = (reward.getTitle() == null) ? "" : reward.getTitle();
			WidgetHelper.setSafeText(vh.desc, txt);

			txt = "";
			if (reward.getEndDate() != null)
			{
				try
				{
					txt = DateTimeHelper.formatCloudDate(reward.getEndDate());
				}
				catch (Exception e)
				{
				}
				// Prefixes the formatted date with the "Expires" string and a space; isAdded
				// guards the getString call.
				if (!TextUtils.isEmpty(txt) && isAdded()) txt = String.format("%s%s", getString(R.string.Expires) + " ", txt);
			}

			// Hides the expiry view when there is no text, so undated rows leave no blank line.
			if (vh.date != null) vh.date.setVisibility((TextUtils.isEmpty(txt)) ? View.GONE : View.VISIBLE);
			WidgetHelper.setSafeText(vh.date, txt);

			// Reward, listener and tag are reset on every bind because one row view is reused for
			// many rows.
			vh.reward = reward;

			view.setClickable(true);
			view.setOnClickListener(mClickListener);
			view.setTag(vh);

			String imgUrl = reward.getThumbUrl();
			// An invalid thumbnail URL is replaced so the default icon is shown
			try
			{
				URL url = new URL(imgUrl);
			}
			catch (MalformedURLException mue)
			{
				imgUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
			}
			// reward_icon is passed for both fallback image arguments.
			if (vh.img != null && imgUrl != null) ImageManager.Instance.setNetworkViewImage(imgUrl, vh.img, R.drawable.reward_icon, R.drawable.reward_icon);
		}
	}

	/**
	 * Per-row cache of child views plus the Reward bound to that row, stored as the row view's
	 * tag.
	 */
	private class ViewHolder
	{
		Reward reward;
		TextView title;
		TextView desc;
		TextView date;
		NetworkImageView img;
	}

}
