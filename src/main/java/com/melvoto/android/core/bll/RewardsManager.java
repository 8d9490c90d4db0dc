/*
 * Fetches the signed-in user's rewards data from the rewards service and keeps it locally. The
 * account is reloaded by init() and after every successful redemption, and is held in mAccount
 * behind synchronized accessors. The reward listing and the redemption history are fetched page by
 * page: each page's callback adds its items to one shared list and requests the next page, until
 * an empty page or the reported total is reached. Only then is the whole list written in a single
 * replace (delete the old rows, then bulk insert the new ones). A failed page ends the chain and
 * leaves the stored rows as they were.
 */
package com.melvoto.android.core.bll;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.util.JsonDateSerializer;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.db.DatabaseManager;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.interfaces.OperationDataListener;
import com.melvoto.android.core.interfaces.OperationListener;
import com.melvoto.android.core.provider.TeamAppProvider;
import com.melvoto.android.core.sal.GenericPaginatedServiceResponse;
import com.melvoto.android.core.sal.ServiceHelper;
import com.melvoto.android.core.sal.ServiceResponse;
import com.melvoto.android.core.sal.rewards.Account;
import com.melvoto.android.core.sal.rewards.Reward;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The signed-in user's rewards: the points account (kept in memory), the reward listing (rewards
 * table) and the redemption history (reward_history table). Both tables are written through
 * TeamAppProvider, so their loaders reload. All calls carry the user's token.
 */
public enum RewardsManager {
	Instance;

	/**
	 * Answer of the account, promo and reward redemption calls.
	 */
	private static class AccountResponse extends ServiceResponse {
		/**
		 * Null on a successful redemption is still passed to the redeem listener, but
		 * refreshAccountInfo treats a null account as failure.
		 */
		Account data;
	}

	private static class RewardListResponse extends GenericPaginatedServiceResponse<Reward> {
	}

	/**
	 * One redemption of the history. reward is null for a promo code.
	 */
	private static class Redemption {
		int id;
		int rewardId;
		int points;
		/**
		 * Each date is stored twice, as cloud-format text and as epoch millis.
		 */
		Date redemptionDate;
		Date modifiedDate;
		String promoCode;
		Reward reward;
	}

	private static class RedemptionListResponse extends GenericPaginatedServiceResponse<Redemption> {
	}

	private static class PromoRequest {
		String promoCode;
	}

	private static class RewardRequest {
		int rewardId;
		String vendorPassword;
	}

	private final String mLogTag = "REWARDS_MGR";
	/**
	 * Read and written only through the synchronized getAccount and setAccount.
	 */
	private Account mAccount;

	/**
	 * Called once the user is signed in: loads the account.
	 */
	public void init() {
		// With a null listener, refreshAccountInfo substitutes one that only logs errors.
		refreshAccountInfo(null);
	}

	/**
	 * Called on sign-out: forgets the account and the redemption history.
	 */
	public void clear() {
		// Only the history rows are deleted here; the reward listing rows stay. The notifyChange
		// call makes history loaders reload and show the emptied table.
		setAccount(null);
		Uri uri = TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.MyRewardsHistory);
		ContentResolver resolver = CoreApplication.getInstance().getContentResolver();
		resolver.delete(uri, null, null);
		resolver.notifyChange(uri, null);
	}

	/**
	 * The last account loaded; null before the first load or after clear().
	 */
	public synchronized Account getAccount() {
		return mAccount;
	}

	/**
	 * Reloads the account from the server. listener may be null.
	 */
	public void refreshAccountInfo(final OperationListener listener) {
		// The default listener stays silent on success and logs any non-zero error code.
		final OperationListener opListener = (listener != null) ? listener : new OperationListener() {
			@Override
			public void onOperationComplete(int errorCode, String errorMsg) {
				if (errorCode != 0)
					Logger.e(mLogTag, String.format("Error %d loading the rewards account: %s", errorCode, errorMsg));
			}
		};

		String url = String.format("%s/account", Config.Instance.getConfigStrVal(ConfigValue.RewardsSvcUrl));
		try {
			ServiceHelper.invokeGetAPI(url, true, AccountResponse.class, new Response.Listener<AccountResponse>() {
				@Override
				public void onResponse(AccountResponse response) {
					// A successful answer without data counts as a failure and reports the generic
					// code 12 with the server's message.
					if (response.isSuccess && response.data != null) {
						setAccount(response.data);
						opListener.onOperationComplete(0, "Success");
					}
					else {
						opListener.onOperationComplete(12, response.errorMsg);
					}
				}
			}, ServiceHelper.getErrorListener(opListener));
		}
		catch (MalformedURLException e) {
			Logger.logException(mLogTag, e);
		}
	}

	/**
	 * Loads every page of the rewards matching filter (e.g. "all") and then replaces the rewards
	 * table with them.
	 */
	public void loadRewardListing(String filter) {
		// Pages are 1-based, and the list passed in collects the items across every page request.
		loadRewardPage(filter, 1, new ArrayList<Reward>());
	}

	/**
	 * Loads every page of the user's redemptions and then replaces the user's history rows.
	 */
	public void loadRedemptionHistory() {
		loadHistoryPage(1, new ArrayList<Redemption>());
	}

	/**
	 * Redeems a promo code. On success the account is reloaded before listener gets the answer,
	 * whose points are the points awarded; errors are the server's codes (24 unknown, 25 used).
	 */
	public void redeemPromo(String promoCode, OperationDataListener<Account> listener) {
		PromoRequest request = new PromoRequest();
		request.promoCode = promoCode;
		String url = String.format("%s/redeempromo", Config.Instance.getConfigStrVal(ConfigValue.RewardsSvcUrl));
		redeem(url, PromoRequest.class, request, listener);
	}

	/**
	 * Redeems a reward with the vendor's code. On success the account is reloaded before listener
	 * gets the answer; errors are the server's codes (26 to 29).
	 */
	public void redeemReward(int rewardId, String vendorPassword, OperationDataListener<Account> listener) {
		RewardRequest request = new RewardRequest();
		request.rewardId = rewardId;
		request.vendorPassword = vendorPassword;
		String url = String.format("%s/redeemreward", Config.Instance.getConfigStrVal(ConfigValue.RewardsSvcUrl));
		redeem(url, RewardRequest.class, request, listener);
	}

	/**
	 * The type parameter Q lets promo and reward requests share one POST path and one response
	 * handler.
	 */
	private <Q> void redeem(String url, Class<Q> reqClass, Q request, final OperationDataListener<Account> listener) {
		try {
			ServiceHelper.invokePostAPI(url, true, reqClass, request, AccountResponse.class, new Response.Listener<AccountResponse>() {
				@Override
				public void onResponse(final AccountResponse response) {
					if (response.isSuccess) {
						// The listener is called only once this reload finishes, whatever its
						// outcome. It receives the redemption answer's data, not the reloaded
						// account.
						refreshAccountInfo(new OperationListener() {
							@Override
							public void onOperationComplete(int errorCode, String errorMsg) {
								listener.onOperationComplete(0, "Success", response.data);
							}
						});
					}
					else {
						// A failure with no server code (0) is reported as 12, the same generic
						// code refreshAccountInfo uses.
						listener.onOperationComplete(response.errorCode != 0 ? response.errorCode : 12, response.errorMsg, null);
					}
				}
			}, ServiceHelper.getErrorListener(listener));
		}
		catch (MalformedURLException e) {
			Logger.logException(mLogTag, e);
		}
	}

	private synchronized void setAccount(Account account) {
		mAccount = account;
	}

	//region listing
	private void loadRewardPage(final String filter, final int page, final List<Reward> loaded) {
		// For example, with filter "all", page 2 and a configured page size of 20, the URL ends in
		// /rewards/all/2/20.
		String url = String.format("%s/rewards/%s/%d/%d", Config.Instance.getConfigStrVal(ConfigValue.RewardListSvcUrl), filter, page, Config.Instance.getConfigIntVal(ConfigValue.MyRewardsDefaultPageSize));
		try {
			ServiceHelper.invokeGetAPI(url, true, RewardListResponse.class, new Response.Listener<RewardListResponse>() {
				@Override
				public void onResponse(RewardListResponse response) {
					// Returning here drops the pages collected so far, so the rewards table keeps
					// its previous contents.
					if (!response.isSuccess) {
						Logger.e(mLogTag, String.format("Error loading rewards page %d: %s", page, response.errorMsg));
						return;
					}
					Reward[] rewards = response.getData();
					if (rewards != null) {
						for (Reward r : rewards)
							loaded.add(r);
					}
					// An empty page or the total reached ends the listing
					if (rewards == null || rewards.length == 0 || loaded.size() >= response.totalCount) {
						// For example, with totalCount 45 and a page size of 20, pages 1 and 2
						// give 40 items and page 3 gives 5. The list then reaches 45 >= 45, so it
						// is saved without asking for page 4.
						saveRewards(loaded);
					}
					else {
						loadRewardPage(filter, page + 1, loaded);
					}
				}
			}, ServiceHelper.getErrorListener(getLogListener("rewards listing")));
		}
		catch (MalformedURLException e) {
			Logger.logException(mLogTag, e);
		}
	}

	private void saveRewards(List<Reward> rewards) {
		// One ContentValues per reward, in server order, so the whole listing is written in one
		// bulk insert.
		ContentValues[] valuesArr = new ContentValues[rewards.size()];
		for (int i = 0; i < valuesArr.length; i++) {
			Reward r = rewards.get(i);
			ContentValues values = new ContentValues();
			values.put(DatabaseManager.TABLE_REWARDS.REWARD_ID, r.getRewardId());
			values.put(DatabaseManager.TABLE_REWARDS.TITLE, r.getTitle());
			values.put(DatabaseManager.TABLE_REWARDS.SUBTITLE, r.getSubtitle());
			// Points arrive as text. toInt trims before parsing, so " 150 " gives 150, while empty
			// or non-numeric text gives 0.
			values.put(DatabaseManager.TABLE_REWARDS.POINTS, toInt(r.getPoints()));
			values.put(DatabaseManager.TABLE_REWARDS.SPONSOR, r.getSponsor());
			values.put(DatabaseManager.TABLE_REWARDS.IMAGE_FILENAME, r.getImageFile());
			values.put(DatabaseManager.TABLE_REWARDS.THUMB_FILENAME, r.getThumbFile());
			values.put(DatabaseManager.TABLE_REWARDS.START_DATE, formatDate(r.getStartDate()));
			values.put(DatabaseManager.TABLE_REWARDS.END_DATE, formatDate(r.getEndDate()));
			// The millis column is 0 when the date is missing; formatDate gives null in that case.
			values.put(DatabaseManager.TABLE_REWARDS.END_DATE_MILLIS, toMillis(r.getEndDate()));
			values.put(DatabaseManager.TABLE_REWARDS.MODIFIED_DATE, formatDate(r.getModifiedDate()));
			values.put(DatabaseManager.TABLE_REWARDS.MODIFIED_DATE_MILLIS, toMillis(r.getModifiedDate()));
			values.put(DatabaseManager.TABLE_REWARDS.PROMO_CODE, r.getPromocode());
			values.put(DatabaseManager.TABLE_REWARDS.REC_STATUS, DatabaseManager.DB_REC_STATUS.ready.toString());
			valuesArr[i] = values;
		}

		Uri uri = TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.MyRewardsList);
		// Null selection deletes every reward row, so rewards dropped on the server disappear
		// locally.
		replaceRows(uri, null, null, valuesArr);
		Logger.d(mLogTag, String.format("Stored %d rewards", valuesArr.length));
	}
	//endregion

	//region history
	private void loadHistoryPage(final int page, final List<Redemption> loaded) {
		// Same paging scheme as loadRewardPage, but the history URL has no filter segment.
		String url = String.format("%s/history/%d/%d", Config.Instance.getConfigStrVal(ConfigValue.RewardsSvcUrl), page, Config.Instance.getConfigIntVal(ConfigValue.MyRewardsDefaultPageSize));
		try {
			ServiceHelper.invokeGetAPI(url, true, RedemptionListResponse.class, new Response.Listener<RedemptionListResponse>() {
				@Override
				public void onResponse(RedemptionListResponse response) {
					if (!response.isSuccess) {
						Logger.e(mLogTag, String.format("Error loading redemption history page %d: %s", page, response.errorMsg));
						return;
					}
					Redemption[] redemptions = response.getData();
					if (redemptions != null) {
						for (Redemption r : redemptions)
							loaded.add(r);
					}
					if (redemptions == null || redemptions.length == 0 || loaded.size() >= response.totalCount) {
						saveHistory(loaded);
					}
					else {
						loadHistoryPage(page + 1, loaded);
					}
				}
			}, ServiceHelper.getErrorListener(getLogListener("redemption history")));
		}
		catch (MalformedURLException e) {
			Logger.logException(mLogTag, e);
		}
	}

	private void saveHistory(List<Redemption> redemptions) {
		// Each history row is stamped with the current user id, which also scopes the delete in
		// replaceRows.
		String userId = AuthManager.Instance.getUserId();
		// Read back by RewardHistoryFragment with the same date serializer
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDateSerializer(false)).create();

		ContentValues[] valuesArr = new ContentValues[redemptions.size()];
		for (int i = 0; i < valuesArr.length; i++) {
			Redemption r = redemptions.get(i);
			Reward reward = r.reward;
			if (reward == null) {
				// A promo code: shown with the code as title and the points it gave
				reward = new Reward();
				// The redemption's rewardId, the promo code as title and the points it gave, so
				// the history screen can show it like any reward.
				reward.setRewardId(r.rewardId);
				reward.setTitle(r.promoCode);
				reward.setPoints(r.points);
			}

			ContentValues values = new ContentValues();
			values.put(DatabaseManager.TABLE_REWARD_HISTORY.USER_ID, userId);
			values.put(DatabaseManager.TABLE_REWARD_HISTORY.REDEMPTION_ID, r.id);
			values.put(DatabaseManager.TABLE_REWARD_HISTORY.REWARD_ID, r.rewardId);
			values.put(DatabaseManager.TABLE_REWARD_HISTORY.POINTS, r.points);
			values.put(DatabaseManager.TABLE_REWARD_HISTORY.REDEMPTION_DATE, formatDate(r.redemptionDate));
			values.put(DatabaseManager.TABLE_REWARD_HISTORY.REDEMPTION_DATE_MILLIS, toMillis(r.redemptionDate));
			values.put(DatabaseManager.TABLE_REWARD_HISTORY.MODIFIED_DATE, formatDate(r.modifiedDate));
			values.put(DatabaseManager.TABLE_REWARD_HISTORY.MODIFIED_DATE_MILLIS, toMillis(r.modifiedDate));
			// The Reward is stored whole as JSON, written with the date serializer registered
			// above.
			values.put(DatabaseManager.TABLE_REWARD_HISTORY.REWARD_JSON, gson.toJson(reward, Reward.class));
			values.put(DatabaseManager.TABLE_REWARD_HISTORY.PROMO_CODE, r.promoCode);
			values.put(DatabaseManager.TABLE_REWARD_HISTORY.REC_STATUS, DatabaseManager.DB_REC_STATUS.ready.toString());
			valuesArr[i] = values;
		}

		Uri uri = TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.MyRewardsHistory);
		// The selection limits the delete to the current user's rows, so history stored under
		// other user ids stays.
		replaceRows(uri, "user_id=?", new String[] {userId == null ? "" : userId}, valuesArr);
		Logger.d(mLogTag, String.format("Stored %d redemptions", valuesArr.length));
	}
	//endregion

	/**
	 * Deletes the selected rows and inserts the new ones; observers of uri are notified.
	 */
	private void replaceRows(Uri uri, String selection, String[] selectionArgs, ContentValues[] valuesArr) {
		ContentResolver resolver = CoreApplication.getInstance().getContentResolver();
		// The delete runs before the insert, so any rows matching the selection are replaced
		// rather than duplicated.
		resolver.delete(uri, selection, selectionArgs);
		if (valuesArr.length == 0) {
			// With nothing to insert, the change is announced here so loaders still see the
			// emptied table after the delete.
			resolver.notifyChange(uri, null);
		}
		else {
			resolver.bulkInsert(uri, valuesArr);
		}
	}

	/**
	 * Used only for network errors from the error listener; server-side failures are logged in the
	 * page callbacks.
	 */
	private OperationListener getLogListener(final String what) {
		return new OperationListener() {
			@Override
			public void onOperationComplete(int errorCode, String errorMsg) {
				Logger.e(mLogTag, String.format("Error %d loading the %s: %s", errorCode, what, errorMsg));
			}
		};
	}

	/**
	 * Dates are stored in the cloud format, which DateTimeHelper.parseCloudDate reads back.
	 */
	private static String formatDate(Date date) {
		// A null date, or a date the helper fails to format, gives null, which is stored as an
		// empty column.
		String s = null;
		if (date != null) {
			try {
				s = DateTimeHelper.formatCloudDate(date);
			}
			catch (ParseException e) {
			}
		}
		return s;
	}

	private static long toMillis(Date date) {
		// 0 marks a missing date in the millis columns.
		return (date == null) ? 0 : date.getTime();
	}

	private static int toInt(String s) {
		// Defaults to 0 for null, empty or non-numeric input.
		int n = 0;
		if (!TextUtils.isEmpty(s)) {
			try {
				n = Integer.parseInt(s.trim());
			}
			catch (NumberFormatException e) {
			}
		}
		return n;
	}
}
