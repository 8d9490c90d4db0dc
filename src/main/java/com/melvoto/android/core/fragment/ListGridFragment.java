/*
 * Shows a feed of blocks, read from a content provider, in a pull-to-refresh list; each row's JSON
 * becomes a FeedBlockData that is bound into a layout chosen by its model type. The loader's
 * cursor goes to the adapter and also starts a background parse, whose result (mData) then
 * replaces per-row parsing in bindView. Feed manager state arrives as local broadcasts, and two
 * Handlers run timed work: one nudges and auto-refreshes the feed, the other records content views
 * after a delay. Native ads are assigned to ad rows, tracked while at least half visible, and
 * reported when they leave. Subclasses supply the feed manager, loader id and ad destination, and
 * may override the query, layout and binding hooks.
 */
package com.melvoto.android.core.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.customviews.FeedImageView;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.sal.ImageInfo;
import com.symenix.android.base.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.ErrorDialog;
import com.melvoto.android.core.activity.WebViewActivity;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AdHelper;
import com.melvoto.android.core.bll.AdManager;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.LoginState;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.bll.SocialManager;
import com.melvoto.android.core.config.ServerConfig;
import com.melvoto.android.core.interfaces.AdAction;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;
import com.melvoto.android.core.interfaces.AdType;
import com.melvoto.android.core.interfaces.IListGridHost;
import com.melvoto.android.core.interfaces.InstagramCallback;
import com.melvoto.android.core.interfaces.LoadStatus;
import com.melvoto.android.core.interfaces.OperationDataListener;
import com.melvoto.android.core.interfaces.TwitterCallback;
import com.melvoto.android.core.provider.ListProvider;
import com.melvoto.android.core.sal.ads.Ad;
import com.melvoto.android.core.sal.feed.FeedBlockData;
import com.melvoto.android.core.ui.FeedBlockLayout;
import com.melvoto.android.core.ui.ModelType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The fragment is its own item click, loader and scroll listener, so the list, the activity's
 * loader manager and scroll tracking all call back into this one instance.
 */
public abstract class ListGridFragment extends FacebookBaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener {
    /**
     * Protected so subclasses can log under their own tag.
     */
    protected String mLogTag = "FEED_LIST";
	/**
	 * Rows left before the end of the list at which a downward scroll asks the feed manager for
	 * the next page; see onScroll.
	 */
	private static final int EDGE_SCROLL_THRESHOLD = 5;
	
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	protected ListView mListView;
	/**
	 * Set by instantiateModel while rows are parsed one at a time, and cleared when the current
	 * background parse delivers mData.
	 */
	protected boolean mUpdating;
	protected CursorAdapter mAdapter;
	/**
	 * Parsed models indexed by cursor position. While this is null, bindView parses each row's
	 * JSON itself.
	 */
	protected FeedBlockData[] mData;
	/**
	 * Incremented for every background parse started, so only the newest AsyncTask may store its
	 * result in mData.
	 */
	private int mParseGeneration;
	/**
	 * feed_item_id for each cursor row, filled only when the projection has that column; otherwise
	 * every entry stays 0.
	 */
	protected int[] mIDArr;
	protected ProgressDialog mProgressDialog;
	/**
	 * Last value from onScrollStateChanged; onScroll pages only while this is not idle.
	 */
	private int mScrollState;
	/**
	 * True while the feed manager reports Loading. It removes the refresh menu item and drives the
	 * activity's progress indicator.
	 */
	private boolean mFeedUpdating;
	/**
	 * Cleared by each update-finished callback and by the error callback.
	 */
	private boolean mNewContent;
	/**
	 * Posts nudge (what 0) and auto-refresh (what 1) messages to the feed manager on the thread
	 * that ran onCreate.
	 */
	private RefreshHandler mRefreshHandler;

	FeedManager mFeedManager;
	private FeedReceiver mFeedReceiver;
	private IListGridHost mListGridHost;
	/**
	 * Read from the host in onAttach when Twitter is supported; the retweet, reply and favourite
	 * actions pass it to SocialManager.
	 */
	private String mTwitterCallbackUrl;
	private String mInstagramCallbackUrl;
	/**
	 * Delay in milliseconds before the resume nudge when the list already has rows.
	 */
	private static final long RESUME_NUDGE_DELAY = 3 * 1000;

	private AdHelper mAdHelper;
	/**
	 * Ad chosen for each native ad row, keyed by the row's _id column. It is created only when
	 * native ads are supported and stays null otherwise.
	 */
	private SparseArray<Ad> mAdMap;
	/**
	 * Ads visible at the last idle check, keyed by ad id, each mapped to the time in milliseconds
	 * when it was first seen visible; null when none were visible.
	 */
	private SparseArray<Long> mActiveAdsMap;

	/**
	 * Delays the view record for content blocks so that a block is counted only if scrolling does
	 * not stop again before the delay ends.
	 */
	private ContentBlockViewedHandler mViewedHandler;

	/**
	 * The what value of view-record messages; removing messages by this code cancels every pending
	 * record.
	 */
	private final int CONTENT_BLOCK_RECORD_MSG_CODE = 1;
	/**
	 * Holds the block whose like was requested while the Facebook login operation runs.
	 */
	private FeedBlockData mPendingData;

	//
	// Fragment Overloads
	//

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager and adapter are set up here, before onCreateView attaches the adapter to the
		// list and before onResume activates the manager.
		mFeedManager = getFeedManager();
		// onCreate runs after onAttach, so getActivity inside getListAdapter already returns the
		// host.
		mAdapter = getListAdapter();
		setHasOptionsMenu(true);

		mFeedReceiver = new FeedReceiver();
		mRefreshHandler = new RefreshHandler();
		
		// Init ads
		if (Config.Instance.getConfigBoolVal(ConfigValue.NativeAdsSupported) == true) {
			// AdHelper is created only when native ads are configured; later ad code checks that
			// flag, or checks mAdHelper or mAdMap for null.
			mAdHelper = new AdHelper();
			mAdHelper.init();
			mAdMap = new SparseArray<>();
		}
		// Created on the thread that runs onCreate, so the delayed view records are handled there.
		mViewedHandler = new ContentBlockViewedHandler();
	}

	@Override
	public void onAttach(Activity activity) {
		// The launch intent is read first so that a callback URI it carries can be processed while
		// attaching.
		Intent intent = activity.getIntent();

		// set the host
		try {
			// A host without IListGridHost is only logged; mListGridHost stays null and every call
			// to it is guarded.
			mListGridHost = (IListGridHost) activity;
		} catch (ClassCastException e) {
			Logger.d(mLogTag, "Hosting activity should implement IListGridHost to return the list's callbacks.");
		}

		// handle twitter callback, if specified
		// the hosting activity must implement TwitterCallback
		if (supportTwitter() == true) {
			try {
				// Unlike the host interface, a missing TwitterCallback is fatal: the cast failure
				// is rethrown as IllegalArgumentException.
				mTwitterCallbackUrl = ((TwitterCallback) activity).getTwitterCallbackUrl();

				// handle a duplicate call back request
				if ((intent != null) && (intent.getData() != null)) {
					// processTwitterCallback acts only when the URI begins with the callback URL,
					// so other launch data passes through unchanged.
					processTwitterCallback(intent.getData());
				}
			} catch (ClassCastException e) {
				throw new IllegalArgumentException("Host Activity must implement TwitterCallbackUrl to use the ListGridFragment");
			}
		}

		// handle instagram callback, if specified
		// the hosting activity must implement InstagramCallback
		if (supportInstagram() == true) {
			try {
				// Same contract as Twitter: the host must supply the Instagram callback URL, or
				// attach fails.
				mInstagramCallbackUrl = ((InstagramCallback) activity).getInstagramCallbackUrl();
				// handle a duplicate call back request
				if ((intent != null) && (intent.getData() != null)) {
					processInstagramCallback(intent.getData());
				}
			} catch (ClassCastException e) {
				throw new IllegalArgumentException("Host Activity must implement InstagramCallbackUrl to use the ListGridFragment");
			}
		}

		// super.onAttach runs after the host and callback URLs are in place.
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// Cleared so that host callbacks from scrolling or clicks after detachment are skipped by
		// the null checks.
		mListGridHost = null;
		super.onDetach();
	}

	@Override
	public void onResume() {
		// Paired with deActivate in onPause, so the feed manager is active only while the fragment
		// is resumed.
		mFeedManager.activate();
		// Receivers are registered here and removed in onPause, so feed and ad broadcasts are
		// handled only while resumed.
		registerReceivers();

		// A list with rows waits RESUME_NUDGE_DELAY (3 s) before nudging; an empty list nudges at
		// once.
		if (mListView.getCount() > 0) {
			scheduleDelayedNudge();
		} else {
			scheduleImmediateNudge();
		}

		// Replaces any pending auto-refresh, so the interval counts from this resume.
		scheduleAutoRefresh();

		// activate ad
		if (Config.Instance.getConfigBoolVal(ConfigValue.NativeAdsSupported) == true) {
			if (mAdHelper != null) {
				// Registration depends on both the config flag and mAdHelper, which exists only
				// when that flag was true in onCreate.
				mAdHelper.registerForAds(getAdDestination(), AdPosition.InFeed);
			}
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		mFeedManager.deActivate();
		unregisterReceivers();
		// Removes both nudge (0) and auto-refresh (1) messages, so the handler does not touch the
		// feed manager while paused.
		cancelDelayedRefresh();

		// deactivate ad
		if (Config.Instance.getConfigBoolVal(ConfigValue.NativeAdsSupported) == true) {
			if (mAdHelper != null) {
				mAdHelper.unregisterFromAds();
				// Reports ads that were still visible and empties mAdMap, so ads are assigned
				// again after resume.
				clearOutAds();

				// Step the ad rotation back by one
				if (mAdRotation > 0) {
					mAdRotation--;
				}
			}
		}

		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		View view = inflater.inflate(R.layout.fragment_listgridfragment, container, false);
		mListView = (ListView) view.findViewById(android.R.id.list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        // FeedReceiver turns the spinner off once a feed broadcast leaves mFeedUpdating false; if
        // forceRefresh returns false, the spinner is hidden at once.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // a pull reloads the list; the spinner stays until the feed manager reports back
                mSwipeRefreshLayout.setRefreshing(mFeedManager.forceRefresh());
            }
        });

        // The adapter is attached before the loader starts, so the first cursor has an adapter to
        // receive it.
        mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		// The loader lives in the activity's loader manager, so its id must be unique among
		// fragments of that activity. initLoader reuses an existing loader with that id and
		// delivers its last cursor again to these callbacks after the view is recreated.
		getActivity().getSupportLoaderManager().initLoader(getLoaderId(), null, this);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_main, menu);
		// While an update runs the refresh item is removed; supportInvalidateOptionsMenu in
		// FeedReceiver rebuilds the menu when the state changes.
		if (mFeedUpdating == true) {
			menu.removeItem(R.id.action_refresh);
		} else if (mNewContent == true) {
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.action_refresh) {
			// Menu refresh and pull-to-refresh both go through forceRefresh; other items return
			// false so other handlers can take them.
			mFeedManager.forceRefresh();
			handled = true;
		}
		return handled;
	}

	/*
	 * Section to measure the number of times a block is viewed
	 */

	/* Start the viewed handler and add messages to it */
	public void startViewedHandler(ArrayList<ViewHolder> blocks) {
		// Delay before a block counts as viewed: 2 s for one visible block, 3 s when more than one
		// is visible.
		int seconds = 2;

		Message msg = new Message();

		// Pending records are dropped first, so a block is counted only if no newer idle state
		// replaces the set within the delay. For example, blocks A and B are scheduled at 3 s; if
		// scrolling stops again after 1 s, both records are cancelled and the new visible set is
		// scheduled instead.
		mViewedHandler.removeMessages(CONTENT_BLOCK_RECORD_MSG_CODE);

		if (blocks.size() > 1) {
			seconds = 3;
		}

		for (ViewHolder v : blocks) {
			msg = new Message();
			msg.what = CONTENT_BLOCK_RECORD_MSG_CODE;
			// The handler reads holder.model when the message is delivered, after any rebinding of
			// that row's view.
			msg.obj = v;// add the view holder
			Logger.d(v.model.getId() +  String.format(") Content block will be counted in %d seconds. Title:", seconds) + v.model.getSubtitle());
			mViewedHandler.sendMessageDelayed(msg, seconds * 1000);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// bindView stores the holder as the tag of every row it binds.
		ViewHolder holder = (ViewHolder) view.getTag();

		if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
			// record the event
			AnalyticsEvent analyticsEvent;
			// Ad rows record AD_CLICK; other rows record news or social content by loader id.
			if (holder.modelType == ModelType.Ad) {
				analyticsEvent = AnalyticsEvent.AD_CLICK;
			} else {
				if (getLoaderId() == StatsBaseFragment.LoaderID.NewsFeed.getValue()) {
					analyticsEvent = AnalyticsEvent.VIEW_NEWS_CONTENT;
				} else {
					analyticsEvent = AnalyticsEvent.VIEW_SOCIAL_CONTENT;
				}
			}

			Map<AnalyticsEventProperty, String> map = new HashMap<AnalyticsEventProperty, String>();
			if (holder.modelType == ModelType.Ad) {
				// For ads only the clicked row id is recorded; content rows record title, subtitle
				// and source as well.
				map.put(AnalyticsEventProperty.adid, String.valueOf(id));
			} else {

				generateLabel(holder);
				map.put(AnalyticsEventProperty.feedid, String.valueOf(id));
				map.put(AnalyticsEventProperty.action, "CLICK");
				map.put(AnalyticsEventProperty.itemName, String.valueOf(holder.model.getTitle()));
				map.put(AnalyticsEventProperty.msg, String.valueOf(holder.model.getSubtitle()));
				map.put(AnalyticsEventProperty.source, String.valueOf(holder.model.source));
			}
			AnalyticsManager.Instance.recordEvent(analyticsEvent, map);
		}

		// Only ContentBlock, NativeAd and Gallery rows open something; other model types record
		// analytics and stop.
		switch (holder.modelType) {
		case ContentBlock:
			onContentBlockClicked(holder);
			break;
		case NativeAd:
			onNativeAdClicked(holder);
			break;
		case Gallery:
			onGalleryClicked(holder);
			break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Delegates to createLoader so subclasses can change the query without touching the loader
		// callbacks.
		return createLoader(loaderId, args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is only logged; changeCursor(null) below then empties the list.
		if (cursor == null) {
			Logger.d(mLogTag, "Error - cursor is null. Please check the SQL Query.");
		} else {
			Logger.d(mLogTag, String.format("New content has finished loading. Current item count:%d, New item count: %d", mAdapter.getCursor() == null ? 0 : mAdapter.getCursor().getCount(), cursor != null ? cursor.getCount() : 0));
			// mData and mIDArr belong to the previous cursor, whose positions need not match the
			// new one. Once they are cleared, bindView parses rows itself until the new parse
			// finishes.
			mData = null;
			mIDArr = null;

			if (Config.Instance.getConfigBoolVal(ConfigValue.NativeAdsSupported) == true) {
				// Ads are assigned before the adapter gets the cursor, so mAdMap is ready when the
				// rows bind. assignAds moves the cursor, which is why the scan below starts with
				// moveToFirst.
				assignAds(cursor);
			}

			String[] json = null;
			// An empty cursor leaves json null, so the background parse returns null and rows keep
			// parsing on demand.
			if (cursor.moveToFirst()) {
				json = new String[cursor.getCount()];
				mIDArr = new int[cursor.getCount()];

				int rowIndex = 0;
				do {
					json[rowIndex] = cursor.getString(cursor.getColumnIndex("json"));
					// feed_item_id is optional; without it mIDArr keeps zeros.
					if (cursor.getColumnIndex("feed_item_id") != -1) {
						mIDArr[rowIndex] = cursor.getInt(cursor.getColumnIndex("feed_item_id"));
					}
					rowIndex ++;
				} while (cursor.moveToNext());

				// move the cursor back to the beginning
				cursor.moveToFirst();
			}
			// Parsing runs on a background thread; mData is set only when it finishes, after the
			// adapter already has the cursor.
			updateListWithNewData(getModelType(cursor), getFeedGroupType(cursor), json);
		}
		// CursorAdapter.changeCursor closes the previous cursor.
		mAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter drops its cursor before the loader releases the data.
		mAdapter.changeCursor(null);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
		// 0 is SCROLL_STATE_IDLE. When scrolling stops, visible ads are tracked, and with
		// analytics on, visible content blocks are queued for a view record; both can run.
		if (mScrollState == 0) {
			if (Config.Instance.getConfigBoolVal(ConfigValue.NativeAdsSupported) == true) {
				manipulateAds(false);
			}
			if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported) == true) {
				manipulateAds(true);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// computeScroll runs on every scroll callback, even when no paging happens, so its
		// top-view tracking and the host's dy callback stay current.
		boolean edgeScroll = computeScroll(view);
		// Paging is considered only while the list is moving and moving downward.
		if ((mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (edgeScroll == true)) {
			int threshold = getEdgeScrollThreshold();

			// Check for end of list
			if (mFeedManager.getStatus() == LoadStatus.Idle && threshold > 0 && totalItemCount > threshold && firstVisibleItem + visibleItemCount >= totalItemCount - threshold) {
				mFeedManager.nextPage();
			}
		}
	}

	//
	// Methods overriden by individual feeds or even blocks as needed
	//

	protected int getEdgeScrollThreshold() {
		// Subclasses can override this; returning 0 or less turns off paging in onScroll.
		return EDGE_SCROLL_THRESHOLD;
	}

	protected boolean isLoading() {
		return mFeedUpdating;
	}

	protected Loader<Cursor> createLoader(int loaderId, Bundle args) {
		// The default query is built from the overridable hooks below; the selection has no
		// placeholders unless getFeedSelectionArgs is overridden.
		return new CursorLoader(getActivity(), getFeedContentUri(), getFeedProjectionColumns(), getFeedSelectionColumns(), getFeedSelectionArgs(), getFeedSortColumns());
	}

	protected Uri getFeedContentUri() {
		return ListProvider.getContentUri();
	}

	protected String[] getFeedProjectionColumns() {
		// These are the columns read in onLoadFinished and bindView. group_type is filtered on but
		// not projected, so getFeedGroupType returns None unless a subclass adds the column.
		return new String[] { "_id", "model_def_id", "feed_item_id", "json" };
	}

	protected String getFeedSelectionColumns() {
		// The group value is placed in the selection text, for example "group_type = 2" for value
		// 2.
		return "group_type = " + String.valueOf(getFeedManager().getFeedGroupType().getValue());
	}

	protected String[] getFeedSelectionArgs() {
		return null;
	}

	protected String getFeedSortColumns() {
		// Newest blocks first.
		return "start_date DESC";
	}

	protected int getFeedAutoRefreshInterval() {
		// Used as milliseconds, because scheduleAutoRefresh passes it straight to
		// sendMessageDelayed.
		return Config.Instance.getConfigIntVal(ConfigValue.FeedAutoRefreshInterval);
	}

	protected boolean supportTwitter() {
		return false;
	}

	protected boolean supportInstagram() {
		return false;
	}

	protected CursorAdapter getListAdapter() {
		// Starts with no cursor; flags 0 means the adapter neither requeries nor observes content,
		// so updates arrive only through the loader.
		return new JsonCursorAdapter(getActivity(), null, 0);
	}

	abstract public FeedManager getFeedManager();

	abstract public int getLoaderId();
	
	abstract public AdDestination getAdDestination();

	// feed block target titles for url blocks
	protected String getContentBlockTargetTitle() {
		return null;
	}

	protected String getAdvertisementTargetTitle() {

		// getString needs an attached activity; when the fragment is not added, an empty title is
		// returned.
		return isAdded() ? getString(R.string.Advertisement) : "";
	}

	//
	// Callbacks that need to be overriden by each list fragment
	//

	protected void notifyEmptyAreaClicked() {
		if (mListGridHost != null) {
			mListGridHost.onEmptyContentClicked();
		}
	}

	protected void alwaysShowTapBar() {
		if (mListGridHost != null) {
			mListGridHost.showTabbar();
		}
	}

	protected void onRotateInFeedAd() {
        // Each rotation broadcast reassigns ads using the next rotation offset.
        rotateAds();
	}

    protected void onAdsUpdated() {
        Logger.d(mLogTag, "Received ads updated event...");
        // Reassigns only when no ad is assigned yet, so ads already shown stay until the next
        // rotation broadcast.
        if (mAdMap == null || mAdMap.size() == 0) {
            rotateAds();
        }
    }


    /**
	 * Called when the feed manager has new content
	 */
	protected void onNewFeedContent() {
		mFeedUpdating = false;
		// After new content arrives, the manager is asked to continue its automatic refresh.
		mFeedManager.autoRefresh();
	}

	/**
	 * Called when the feed manager has had an error updating the content
	 */
	protected void onFeedUpdateError() {
		mFeedUpdating = false;
		mNewContent = false;
	}

	/**
	 * Called when the feed manager is done updating the content in the background
	 */
	protected void onBackgroundFeedUpdateComplete() {
		mFeedUpdating = false;
		mNewContent = false;
	}

	/**
	 * Called when the feed manager is done loading content as a result of a user interaction
	 */
	protected void onManualFeedUpdateComplete() {
		mFeedUpdating = false;
		mNewContent = false;
	}

	/**
	 * Called when the feed manager is done loading content
	 */
	protected void onInvalidateFeedUpdateComplete() {
		mFeedUpdating = false;
		mNewContent = false;
	}

	/**
	 * Called when a scroll FeedManager async request in completed.
	 */
	protected void onPageFeedUpdateComplete() {
		mFeedUpdating = false;
	}

	/**
	 * Called when the feed manager is in the process of updating content
	 */
	protected void onFeedUpdating() {
		// The flag follows the manager's status at the time of the broadcast, not the broadcast
		// alone.
		if (mFeedManager.getStatus() == LoadStatus.Loading) {
			mFeedUpdating = true;
        } else {
			mFeedUpdating = false;
		}
	}

	protected int getFeedItemId(Cursor cursor) {
		// Expects the feed_item_id column; a cursor without it gives index -1 and the read fails.
		return cursor.getInt(cursor.getColumnIndex("feed_item_id"));
	}

	protected ModelType getModelType(Cursor cursor) {
		int colIndex = -1;
		// Reads the cursor's current row. A null or empty cursor, or one without model_def_id,
		// yields Unknown.
		if (cursor != null && cursor.getCount() != 0) {
			colIndex = cursor.getColumnIndex("model_def_id");
		}

		return colIndex == -1 ? ModelType.Unknown : ModelType.fromInt(cursor.getInt(colIndex));
	}

	protected FeedManager.FeedGroupType getFeedGroupType(Cursor cursor) {
		int colIndex = -1;
		if (cursor != null && cursor.getCount() != 0) {
			colIndex = cursor.getColumnIndex("group_type");
		}

		// Same rules as getModelType: no cursor, no rows or no group_type column gives None.
		return colIndex == -1 ? FeedManager.FeedGroupType.None : FeedManager.FeedGroupType.fromInt(cursor.getInt(colIndex));
	}

	protected FeedBlockData createModelFromJson(ModelType modelType, FeedManager.FeedGroupType groupType, String json) throws JsonSyntaxException {
		// The default ignores model and group type and parses every row as FeedBlockData;
		// overrides can pick a class per type. Syntax errors reach the caller, which logs them.
		return new Gson().fromJson(json, FeedBlockData.class);
	}

	protected void showProgressAnimation(boolean show) {
		// Does nothing when the fragment is not added, because the dialog needs the activity.
		if (isAdded()) {
			if (show) {
				if (mProgressDialog == null) {
					// createProgressDialog both creates and shows the dialog, so the isShowing
					// check below skips a second show.
					mProgressDialog = createProgressDialog();
				}
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
			} else {
				if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
					mProgressDialog.dismiss();
				}
			}
		}
	}

	protected ProgressDialog createProgressDialog() {
		// ProgressDialog.show returns a dialog that is already visible, with an empty title.
		mProgressDialog = ProgressDialog.show(getActivity(), "", "Loading...");
		return mProgressDialog;
	}

	//
	// CursorAdapterClasses
	//
	public class JsonCursorAdapter extends CursorAdapter implements View.OnClickListener {

		/**
		 * Turns each cursor row into a feed block view: newView picks a layout by model type, and
		 * bindView fills it while reusing the ViewHolder kept in the view's tag.
		 */
		public JsonCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);

		}

		@Override
		public View newView(Context ctx, Cursor cursor, ViewGroup root) {
			LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout follows the model_def_id of the cursor's current row.
			ModelType modelType = getModelType(cursor);
			return li.inflate(getLayoutForModel(modelType, cursor), null);
		}

		@Override
		public void bindView(final View view, Context ctx, Cursor cursor) {
			String json = cursor.getString(cursor.getColumnIndex("json"));
			// The row's _id is the key used in mAdMap for native ad rows.
			int dbRowID = cursor.getInt(cursor.getColumnIndex("_id"));

			// Recycled views return their previous holder, whose fields are overwritten below.
			ViewHolder holder = getViewHolder(view);

			// get the type of block this is to decide the viewholder to use
			instantiateModel(cursor, holder, json);

			// The raw JSON is kept for the image gallery, which receives it on click.
			holder.origJson = json;
			// The type comes from the parsed model's modelDefinitionID; when the model is null,
			// the holder keeps its earlier type (Unknown for a new holder).
			holder.setModelType();
			ModelType modelType = holder.getModelType();

			boolean contentBlockVisible;

			// some layouts have multiple containers that need to be toggled
			// get those containers
			View contentLayoutView = (modelType == ModelType.ContentBlock || modelType == ModelType.Gallery) ? view
					.findViewById(R.id.contentLayout) : null;
			if (contentLayoutView != null) {
				// A recycled view may have had this container hidden, so it is shown again before
				// the checks below.
				contentLayoutView.setVisibility(View.VISIBLE);
			}

			// bind the titles values. Hides the views if no text exists
			contentBlockVisible = bindTitles(view, holder);

			// bind the image views. ImageViews are instantiated in the model
			bindImageViews(view, holder);

			// True for cursor positions 0, 2, 4 and so on; passed as evenBlock to the
			// model-specific binding.
			boolean evenPos = cursor.getPosition() % 2 == 0 ? true : false;

			// bind the model specific data (main image views, etc...)
			if (bindModelDefinitionSpecificFields(view, holder, evenPos, dbRowID)) {
				contentBlockVisible = true;
			}

			// Bind the "social buttons"
			View socialLayoutView = (modelType == ModelType.ContentBlock || modelType == ModelType.Gallery) ? view
					.findViewById(R.id.feedFooter) : null;
			// The footer counts as having content if any social button or timestamp is bound, or
			// if the source icon is shown.
			boolean socialBlockVisible = bindSocialFooter(view, holder);
			if (bindSourceIcon(view, holder)) {
				socialBlockVisible = true;
			}

			// social content keeps the content layout visible as well
			if (socialBlockVisible) {
				contentBlockVisible = true;
			}

			// Hide the content layout if there was no text bound to it
			if (contentBlockVisible == false) {
				if (contentLayoutView != null) {
					Logger.e(mLogTag, String.format("Hiding content layout[block ID:%d] as there is no textual content.", (holder.model == null ? 0 : holder.model.getId())));
					contentLayoutView.setVisibility(View.GONE);
				}
			}

			// Hide the social footer if no social data is bound to it
			if (socialBlockVisible == false) {
				if (socialLayoutView != null) {
					Logger.e(mLogTag, String.format("Hiding social layout[block ID:%d] as there is no social content.", (holder.model == null ? 0 : holder.model.getId())));
					socialLayoutView.setVisibility(View.GONE);
				}
			}
			// finally set the view holder as the tag on the view
			view.setTag(holder);
		}

		@Override
		public int getItemViewType(int position) {
			// getItem moves the cursor to the position so that getModelType reads that row.
			// Unknown gives -1, which ListView treats as a view that is not recycled.
			ModelType modelType = getModelType((Cursor) mAdapter.getItem(position));
			int viewType = -1;
			switch (modelType) {
			case Unknown:
				Logger.e(mLogTag, "Error - Unknown Model type being used in List");
				break;
			default:
				viewType = modelType.getViewType();
				break;
			}
			return viewType;
		}

		@Override
		public int getViewTypeCount() {
			// View types from getViewType must fall in 0 to this count minus 1.
			return (ModelType.values().length - 1); // minus one because of the
			// unknown type
		}

		/*
		 * Event handler for social buttons
		 */
		@Override
		public void onClick(View v) {
			// Each button's tag is the block set by bindSocialButtonData; any exception from an
			// action is printed and swallowed.
			try {
				FeedBlockData data = (FeedBlockData) v.getTag();
				if (data != null) {
					int btnId = v.getId();
					if (btnId == R.id.btnShare) {

						// Share
						if (TextUtils.isEmpty(data.shareURL) == false) {
							// def analytics event for share
							if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
								AnalyticsEvent event;
								if (getLoaderId() == StatsBaseFragment.LoaderID.NewsFeed.getValue()) {
									event = AnalyticsEvent.VIEW_NEWS_SHARE;
								} else {
									event = AnalyticsEvent.VIEW_SOCIAL_SHARE;
								}
								Map<AnalyticsEventProperty, String> map = new HashMap<AnalyticsEventProperty, String>();
								map.put(AnalyticsEventProperty.feedid, String.valueOf(data.getId()));
								AnalyticsManager.Instance.recordEvent(event, map);
							}
							share(data);
						}
					} else if (btnId == R.id.btnLike && ensureLogin() == 1) {

						// Like
						like(data);
					} else if (btnId == R.id.btnComment && ensureLogin() == 1) {

						// Comment
						comment(data);
					} else if (btnId == R.id.btnRetweet && (data.getTweetID() > 0) && (ensureLogin() == 1)) {

						// Tweet
						SocialManager.Instance.retweet(getActivity(), mTwitterCallbackUrl, data.getTweetID());
					} else if (btnId == R.id.btnReply) {

						// Reply to tweet
						final long tweetId = data.getTweetID();
						// The tweet id is checked before ensureLogin, so the sign-in prompt
						// appears only for blocks that have a tweet.
						if ((tweetId > 0) && (ensureLogin() == 1)) {
							final Dialog dialog = new Dialog(getActivity());
							dialog.setContentView(R.layout.dialog_twitter_status);
							dialog.setTitle("Reply to Status");
							final EditText etStatus = (EditText) dialog.findViewById(R.id.etStatus);

							final View btnTweet = dialog.findViewById(R.id.btnTweet);
							btnTweet.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									String status = etStatus.getText().toString();
									// The dialog closes before sending, and an empty status sends
									// nothing.
									dialog.dismiss();

									if (TextUtils.isEmpty(status) == false) {
										SocialManager.Instance.replyToTweet(getActivity(), mTwitterCallbackUrl, tweetId, status);
									}
								}
							});

							dialog.show();
						}
					} else if (btnId == R.id.btnStar && (data.getTweetID() > 0) && (ensureLogin() == 1)) {

						// Add to Favs
						SocialManager.Instance.addTweetToFavs(getActivity(), mTwitterCallbackUrl, data.getTweetID());
					} else if (btnId == R.id.btnFavorite && (TextUtils.isEmpty(data.getInstagramID()) == false) && (ensureLogin() == 1)) {

						// Favorite / like on Instagram
						SocialManager.Instance.likeOnInstagram(getActivity(), mInstagramCallbackUrl, data.getInstagramID());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// //// baseclass layout handling - OVERRIDES AND CONSTANT ////
		/**
		 * Returns a view holder instance. Try and reuse the older one if it exists (adapter smoothing)
		 */
		protected ViewHolder getViewHolder(View view) {
			// Reusing the tag avoids a new holder for each recycled view; a new view starts with a
			// fresh holder.
			Object restoreHolder = view.getTag();
			return (restoreHolder == null ? new ViewHolder() : (ViewHolder) restoreHolder);
		}

		/**
		 * Returns the correct layout to use for the model
		 */
		protected int getLayoutForModel(ModelType modelType, Cursor cursor) {
			// Unknown and any type without a case fall back to Standard.
			FeedBlockLayout layoutType = FeedBlockLayout.Standard; // default layout
			switch (modelType) {
			case Ad:
				layoutType = FeedBlockLayout.Ad;
				break;

			case NativeAd:
				layoutType = FeedBlockLayout.NativeAd;
				break;

			case ContentBlock:
        layoutType = FeedBlockLayout.Standard;
				break;

			case Gallery:
				layoutType = FeedBlockLayout.GalleryLeft;
				break;
			}

			return FeedBlockLayout.getLayoutFromType(layoutType);
		}

		/**
		 * Instantiates a model based on the modeltype
		 */
		protected FeedBlockData instantiateModel(Cursor cursor, ViewHolder holder, String json) {
			// Before mData arrives, each row is parsed as it binds. Afterwards the model is taken
			// by cursor position, since mData is cleared in onLoadFinished and replaced only by
			// the newest parse of the current cursor.
			if (mData == null) {
				if (mUpdating == false) {
					mUpdating = true;
				}
				try {
					// On a JSON error holder.model is left unchanged.
					holder.model = createModelFromJson(getModelType(cursor), getFeedGroupType(cursor), json);
				} catch (JsonSyntaxException jse) {    
					Logger.logException(mLogTag, jse);
				}
			} else {
				holder.model = mData[cursor.getPosition()];
			}

			return holder.model;
		}

		/**
		 * Binds the title values to the appropriate views and hides them if there is no text
		 */
		protected boolean bindTitles(View view, ViewHolder holder) {
			boolean visible = false;
			holder.tvName = (TextView) view.findViewById(R.id.name);
			if (holder.tvName != null) {
				// The title is hidden when there is no model, the title is empty, or the model
				// sets hidetitle.
				if ((holder.model == null) || (TextUtils.isEmpty(holder.model.title) == true)
						|| (holder.model.hidetitle == true)) {
					holder.tvName.setVisibility(View.GONE);
				} else {
					holder.tvName.setVisibility(View.VISIBLE);
					holder.tvName.setText(holder.model.title);
					visible = true;
				}
			}

			holder.tvSubtitle = (TextView) view.findViewById(R.id.subtitle);
			if (holder.tvSubtitle != null) {
				if ((holder.model == null) || (TextUtils.isEmpty(holder.model.subtitle) == true)) {
					holder.tvSubtitle.setVisibility(View.GONE);
				} else {
					holder.tvSubtitle.setVisibility(View.VISIBLE);
					holder.tvSubtitle.setText(holder.model.subtitle);
					visible = true;
				}
			}

			// True if the title or subtitle was shown; bindView hides the content layout when
			// nothing was bound.
			return visible;
		}

		/**
		 * Binds the image views to the model. This is for the main content block image and all the gallery images
		 */
		protected void bindImageViews(View view, ViewHolder holder) {
			// Gallery rows use three image views: main, left and right. Video rows use the main
			// image and a play image. Other known types use only the main image.
			if (holder.modelType == ModelType.Gallery) {
				holder.imageViews = new ImageView[] { (FeedImageView) view.findViewById(R.id.mainImage),
						(ImageView) view.findViewById(R.id.leftImage), (ImageView) view.findViewById(R.id.rightImage) };
			} else {
				if (holder.isVideoLayout() == true) {
					holder.imageViews = new ImageView[] { (ImageView) view.findViewById(R.id.mainImage),
							(ImageView) view.findViewById(R.id.playImage), };
				} else {
					// For Unknown rows imageViews is left as it was.
					if (holder.modelType == ModelType.Unknown) {
						Logger.d(mLogTag, "Unknown model type - cannot bind image view.");

					} else {
						holder.imageViews = new FeedImageView[] { (FeedImageView) view.findViewById(R.id.mainImage), };
					}
				}
			}
		}

		/**
		 * Binds the fields specific to the block's model type
		 */
		protected boolean bindModelDefinitionSpecificFields(View view, ViewHolder holder, boolean evenBlock,
				int dbRowID) {
			boolean visible = false;

			switch (holder.modelType) {

			case ContentBlock:
				// bindHtml runs only when the holder reports an HTML layout; otherwise the display
				// image, gradient and play button are bound.
				if (holder.isHtmlLayout() == true) {
					visible = bindHtml(view, holder);
				} else {
					boolean hasImage = bindDisplayImage(holder);
					View gradient = view.findViewById(R.id.ivGradient);
					View playButton = view.findViewById(R.id.ivPlayButton);

					if (gradient != null) {
						// The gradient is shown only over a bound display image.
						gradient.setVisibility(hasImage ? View.VISIBLE : View.GONE);
					}

					if (playButton != null) {
						playButton.setVisibility(holder.isVideoLayout() ? View.VISIBLE : View.GONE);
					}

					// When a block is both a tweet and Instagram, the Instagram result overwrites
					// the tweet result.
					if (holder.isTweetLayout() == true || holder.isInstagramLayout() == true) {
						if (holder.isTweetLayout()) {
							visible = bindTweetData(view, holder);
						}

						if (holder.isInstagramLayout() == true) {
							visible = bindInstagramData(view, holder);
						}
					} else {
						hideTwitterInstaBlock(view);
					}
				}
				break;

			case NativeAd:
				// Ad rows read their image from mAdMap; the return value is ignored, so ad rows
				// report false here.
				bindAdImage(holder, dbRowID);
				break;

			case Gallery:
				bindGalleryThumbs(holder);
				break;

			default:
				break;
			}

			return visible;
		}

		/**
		 * Hides the twitter / instagram block for other blocks; does nothing by default
		 */
		protected void hideTwitterInstaBlock(View view) {
			// shown only for twitter and instagram
		}

		/**
		 * Binds Html Data
		 */
		@SuppressLint("SetJavaScriptEnabled")
		private boolean bindHtml(View view, ViewHolder holder) {
			boolean visible = false;

			// The web view comes from the row layout; a layout without one binds nothing.
			holder.wvHtml = (WebView) view.findViewById(R.id.webView);

			if ((holder.wvHtml != null) && (holder.isHtmlLayout() == true)) {
				visible = true;
				holder.wvHtml.getSettings().setJavaScriptEnabled(true);
				// The block's detailsHTML is loaded as text/html in UTF-8.
				holder.wvHtml.loadData(holder.model.detailsHTML, "text/html", "utf-8");
			}

			return visible;
		}

		/**
		 * Binds the associated twitter data to the block.
		 */
		protected boolean bindTweetData(View view, ViewHolder holder) {
			return false; // implemented by subclasses
		}

		/**
		 * Binds the associated instagram data to the block
		 */
		protected boolean bindInstagramData(View view, ViewHolder holder) {
			return false; // implemented by subclasses
		}

		/**
		 * Binds the feed display image to the image view
		 */
		protected boolean bindDisplayImage(ViewHolder holder) {
			// Every guard must pass; otherwise the row binds no image and returns false.
			boolean hasImage = false;
			if ((holder != null) && (holder.model != null) && (holder.imageViews != null)
					&& (holder.imageViews.length > 0) && (holder.imageViews[0] != null)) {

				FeedImageView mainImageView = (FeedImageView) holder.imageViews[0];
				if ((holder.model.displayImage != null) && (TextUtils.isEmpty(holder.model.displayImage.path) == false)) {
					mainImageView.setVisibility(View.VISIBLE);
					float aspectRatio = holder.model.displayImage.aspectRatio;
					String imageUrl;
					try {
						// The path is turned into a density-specific URL before loading.
						imageUrl = ImageManager.Instance.getDensitySpecUrl(holder.model.displayImage.path);
						int imageHeight = Config.Instance.getConfigIntVal(ConfigValue.FeedBlockImageHeight);
						mainImageView.setImageHeight(imageHeight);
						int loadingPadding = getActivity().getResources().getDimensionPixelSize(
								R.dimen.feed_loading_image_padding);
						mainImageView.setLoadingImagePadding(loadingPadding, loadingPadding, loadingPadding,
								loadingPadding);
						mainImageView.setImagePadding(0, 0, 0, 0);

						// A configured image height overrides the aspect ratio
						if (imageHeight > 0) {
							aspectRatio = 0f;
						}
						ImageManager.Instance.setNetworkViewImage(imageUrl, mainImageView, R.drawable.feed_loading,
								R.drawable.feed_loading, aspectRatio);

					} catch (Exception e) {
						Logger.e(mLogTag, "Exception while loading image");
					}
					// hasImage reports that the model has an image path, even when loading threw.
					hasImage = true;

					// show the video icon
					if ((holder.isVideoLayout() == true) && (holder.imageViews[1] != null)) {
						holder.imageViews[1].setVisibility(View.VISIBLE);
					}
				} else {
					mainImageView.setVisibility(View.GONE);

					// hide the video icon
					if (holder.isVideoLayout() == true) {
						// Video layouts always have a second image view, set up by bindImageViews.
						holder.imageViews[1].setVisibility(View.GONE);
					}
				}
			}

			return hasImage;
		}

		/**
		 * Binds the block data (used mainly by recipe blocks)
		 */
		protected boolean bindModelImage(ViewHolder holder) {
			boolean hasImage = false;
			if ((holder != null) && (holder.model != null) && (holder.imageViews != null)
					&& (holder.imageViews.length > 0) && (holder.imageViews[0] != null)) {

				// Image URL is the server's image base and the path joined by "/", for example
				// base "B" and path "p.jpg" give "B/p.jpg".
				NetworkImageView mainImageView = (NetworkImageView) holder.imageViews[0];
				mainImageView.setVisibility(View.VISIBLE);
				try {
					String imageUrl;
					if ((holder.model.displayImage != null)
							&& (TextUtils.isEmpty(holder.model.displayImage.path) == false)) {
						imageUrl = String.format("%s/%s",
								ServerManager.Instance.getConfigStr(ServerConfig.ImageBaseUrl),
								holder.model.displayImage.path);
					} else {
						// an unresolvable url so the default image is shown
						imageUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
					}
					try {
						// Only the URL form is checked; a malformed URL falls back to the same
						// placeholder used when there is no path.
						new URL(imageUrl);
					} catch (MalformedURLException e) {
						imageUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
					}
					// The same drawable serves as the loading image and the error image.
					ImageManager.Instance.setNetworkViewImage(imageUrl, mainImageView, R.drawable.ic_default_recipe,
							R.drawable.ic_default_recipe);
					hasImage = true;

				} catch (Exception e) {
					Logger.e(mLogTag, "Exception while loading image");
				}
			}
			return hasImage;
		}

		private boolean bindAdImage(ViewHolder holder, int dbRowID) {
			boolean hasImage = false;
			if ((holder != null) && (holder.model != null) && (holder.imageViews != null)
					&& (holder.imageViews.length > 0) && (holder.imageViews[0] != null)) {

				FeedImageView mainImageView = (FeedImageView) holder.imageViews[0];

				// The ad is looked up by the row's _id, as assigned by assignAds; without native
				// ads, mAdMap is null and the row shows no image.
				Ad ad = mAdMap == null ? null : mAdMap.get(dbRowID);

				if ((ad != null) && (ad.getFeedImage() != null) && (TextUtils.isEmpty(ad.getFeedImage().path) == false)) {
					mainImageView.setVisibility(View.VISIBLE);
					try {
						float aspectRatio = ad.getFeedImage().aspectRatio;
						String imageUrl = ImageManager.Instance.getDensitySpecUrl(ad.getFeedImage().path);
						// Ad fields are copied into the row's model, so click handling, view
						// records and reports use the ad's id and URL.
						holder.model.setId(ad.getId());
						holder.model.title = ad.getTitle();
						holder.model.detailsURL = ad.getAdUrl();
						holder.model.detailsURLType = ad.getAdUrlType();
						// The subtitle becomes the aspect ratio as text, for example 1.5 gives
						// "1.5".
						holder.model.subtitle = String.valueOf(ad.getFeedImage().aspectRatio);
						// Here we merely set the height tag for the image.
						int imageHeight = Config.Instance.getConfigIntVal(ConfigValue.FeedBlockImageHeight);

						mainImageView.setImageHeight(imageHeight);

						int loadingPadding = getActivity().getResources().getDimensionPixelSize(
								R.dimen.feed_loading_image_padding);
						mainImageView.setLoadingImagePadding(loadingPadding, loadingPadding, loadingPadding,
								loadingPadding);

						// Default padding is set to 0 for the feed images.
						mainImageView.setImagePadding(0, 0, 0, 0);

						/*
						 * A custom image height on the feed image view resets the aspect ratio to 0, so the height
						 * controls the size of the view; otherwise the aspect ratio from the server is used.
						 */
						if(imageHeight > 0){
							aspectRatio = 0f;
						}

						ImageManager.Instance.setNetworkViewImage(imageUrl, mainImageView, R.drawable.feed_loading,
								R.drawable.feed_loading, aspectRatio);

						// Video icon
						if ((holder.isVideoLayout() == true) && (holder.imageViews[1] != null)) {
							holder.imageViews[1].setVisibility(View.VISIBLE);
						}
						hasImage = true;

					} catch (Exception e) {
						Logger.e(mLogTag, "Exception while loading image");
					}
				} else {
					Logger.d(mLogTag, "Error - Ad image is null");
					mainImageView.setVisibility(View.GONE);
					if (holder.isVideoLayout() == true) {
						holder.imageViews[1].setVisibility(View.GONE);
					}
				}
			}
			return hasImage;
		}

		private FeedBlockLayout getContentLayoutType(FeedBlockData blockData) {
			// Checked in order: Twitter source, HTML, article (Hero), video (left or right at
			// random), hero, then Standard.
			return blockData.isSourceTwitter() ? FeedBlockLayout.Tweet
					: blockData.isHtml() ? FeedBlockLayout.Html : blockData.isArticle() ? FeedBlockLayout.Hero
							: blockData.isVideo() ? (new Random().nextInt() % 2 == 1 ? FeedBlockLayout.VideoRight
									: FeedBlockLayout.VideoLeft) : blockData.isHero() ? FeedBlockLayout.Hero
									: FeedBlockLayout.Standard;
		}

		private int getDefTweetImageID() {
			return R.drawable.feed_twittericon;
		}

		/**
		 * Each image view takes the next asset with a non-empty path, scanning on from where the
		 * previous view stopped. When assets run out, the last good one repeats. With assets [a,
		 * null, b] and three views: view 0 gets a, view 1 skips null and gets b, view 2 finds
		 * nothing left and reuses b.
		 */
		private boolean bindGalleryThumbs(ViewHolder holder) {

			boolean hasImage = false;
			if ((holder != null) && (holder.model != null) && (holder.imageViews != null)) {

				ImageInfo lastGoodImage = null;
				int goodImageIndex = 0;
				for (int i = 0; i < holder.imageViews.length; i++) {
					if (holder.imageViews[i] != null) {
						try {
							ImageInfo imageInfo = null;
							if (holder.model.assets != null) {
								for (int j = goodImageIndex; j < holder.model.assets.length; j++) {
									goodImageIndex++;
									imageInfo = holder.model.assets[j];
									if ((imageInfo != null) && (TextUtils.isEmpty(imageInfo.path) == false)) {

										// found an image!
										lastGoodImage = imageInfo;
										break;
									}
								}
							}

							imageInfo = ((imageInfo != null) && (TextUtils.isEmpty(imageInfo.path) == false)) ? (imageInfo) : (lastGoodImage);
							// True if any view got an image.
							hasImage |= (imageInfo != null);
							// With no image at all, the URL is the image base followed by "/"
							// alone.
							String imageUrl = ServerManager.Instance.getConfigStr(ServerConfig.ImageBaseUrl) + "/"
									+ (imageInfo == null ? "" : imageInfo.path);
							ImageView view = holder.imageViews[i];
							// Without an image the aspect ratio defaults to 1.0.
							float aspectRatio = imageInfo == null ? 1.0f : imageInfo.aspectRatio;

							// Here we merely set the height tag for the image.
							int imageHeight = Config.Instance.getConfigIntVal(ConfigValue.FeedBlockImageHeight);

							// The main image is padded on both sides by the side image width,
							// leaving room for the left and right thumbnails.
							if (i == 0) {// load the main image in the
								// viewpager
								FeedImageView feedImageView = (FeedImageView) view;
								// Set the configured image height on the view. When a height
								// is configured it takes precedence over the aspect ratio.
								feedImageView.setImageHeight(imageHeight);
								if(imageHeight > 0){
									aspectRatio = 0f;
								}
								int loadingPadding = getActivity().getResources().getDimensionPixelSize(
										R.dimen.feed_loading_image_padding);
								feedImageView.setLoadingImagePadding(loadingPadding, loadingPadding,
										loadingPadding, loadingPadding);
								int padding = getActivity().getResources().getDimensionPixelSize(
										R.dimen.feed_gallery_side_image_width);
								feedImageView.setImagePadding(padding, 0, padding, 0);
								ImageManager.Instance.setNetworkViewImage(imageUrl, feedImageView,
										R.drawable.feed_loading, R.drawable.feed_loading, aspectRatio);
							} else {
								if (imageHeight > 0) {
									// The side views are sized to the configured height only when
									// one is set.
									WidgetHelper.setViewDimensions(mContext, view, -1000, imageHeight);
								}
								// Clearing removes the bitmap from the view's previous binding,
								// and the tag records which URL the view now waits for, as checked
								// in the callback below.
								view.setImageDrawable(null);
								view.setTag(imageUrl);
								ImageManager.Instance.getImage(imageUrl, new OperationDataListener<Bitmap>() {

									@Override
									public void onOperationComplete(int errorCode, String errorMessage, Bitmap data) {
										// Only errorCode 0 sets the bitmap, and only while the view
										// still waits for this url. On failure the view stays empty.
										if ((errorCode == 0) && imageUrl.equals(view.getTag())) {
											view.setImageBitmap(data);
										}
									}

								});
							}
						} catch (Exception e) {
							Logger.e(mLogTag, "Exception while loading gallery block image");
						}
					}
				}

			}
			return hasImage;
		}

		// social button binding
		private boolean bindSocialFooter(View view, ViewHolder holder) {

			// facebook buttons are disabled
			boolean fbEnabled = false;
			// Retweet, reply and star are shown only for blocks with a tweet id above 0.
			boolean tweetEnabled = (holder.model == null ? false
					: holder.model.getTweetID() > 0);
			// Share is shown only when the block has a shareURL and allows sharing.
			boolean visible = bindSocialButtonData(
					view,
					R.id.btnShare,
					holder.model,
					holder.model != null && !TextUtils.isEmpty(holder.model.shareURL) ? holder.model.allowSharing
							: false);

			// Favourite is shown only for blocks with an Instagram id.
			visible |= bindSocialButtonData(view, R.id.btnFavorite, holder.model,
					holder.model == null ? false : !TextUtils.isEmpty(holder.model.getInstagramID()));

			// twitter
			visible |= bindSocialButtonData(view, R.id.btnRetweet, holder.model, tweetEnabled);
			visible |= bindSocialButtonData(view, R.id.btnReply, holder.model, tweetEnabled);
			visible |= bindSocialButtonData(view, R.id.btnStar, holder.model, tweetEnabled);

			// facebook
			visible |= bindSocialButtonData(view, R.id.btnComment, holder.model, fbEnabled);
			visible |= bindSocialButtonData(view, R.id.btnLike, holder.model, fbEnabled);

			// timestamp
			holder.tvTimestamp = (TextView) view.findViewById(R.id.timestamp);
			if (holder.tvTimestamp != null) {
				// The timestamp is hidden when there is no startDate or when shouldHideTimestamp is
				// true.
				if ((holder.model == null) || (holder.model.startDate == null) || (holder.model.shouldHideTimestamp()))

				{
					holder.tvTimestamp.setVisibility(View.GONE);
				} else {
					visible = true;
					holder.tvTimestamp.setVisibility(View.VISIBLE);
					// getRequiredTimeStamp runs only after startDate has been checked for null.
					String time = getRequiredTimeStamp(holder);
					holder.tvTimestamp.setText(time);
				}
			}

			return visible;
		}

		protected String getRequiredTimeStamp(ViewHolder holder) {
			// Relative to now, as given by DateUtils, such as "5 minutes ago".
			return DateUtils.getRelativeTimeSpanString(holder.model.startDate.getTime()).toString();
		}

		/**
		 * A visible button gets this adapter as its click listener and the block as its tag, which
		 * onClick reads; a hidden button is only set to GONE.
		 */
		private boolean bindSocialButtonData(View view, int resId, FeedBlockData data, boolean buttonVisible) {
			boolean visible = false;
			ImageButton btn = (ImageButton) view.findViewById(resId);
			if (btn != null)
			{
				if (buttonVisible == true) {
					btn.setVisibility(View.VISIBLE);
					btn.setOnClickListener(this);
					btn.setTag(data);
					visible = true;
				} else {
					btn.setVisibility(View.GONE);
				}
			}

			return visible;
		}

		/**
		 * Binds the feed source to the view holder
		 */
		protected boolean bindSourceIcon(View view, ViewHolder holder) {
			boolean visible = false;

			// Computed before the view lookup; getSourceType tests Facebook, then Instagram, then
			// Twitter.
			SocialManager.SourceType source = holder.getSourceType();
			ImageView ivSource = (ImageView) view.findViewById(R.id.ivSource);
			if (ivSource != null) {
				// The conditional covers the whole || expression. The icon is hidden when there is
				// no model, when the source is unknown, or when shouldHideTimestamp is true.
				boolean shouldHide = (holder.model == null) || (source == SocialManager.SourceType.Unknown) ? true : holder.model
						.shouldHideTimestamp();
				ivSource.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
				if (shouldHide == false) {
					// The source is known here, so anything that is neither Facebook nor Twitter
					// is shown as Instagram.
					ivSource.setImageResource(holder.model.isSourceFacebook() ? R.drawable.ic_feed_facebook
							: holder.model.isSourceTwitter() ? R.drawable.ic_feed_twitter
									: R.drawable.ic_feed_instagram);
					visible = true;
				}
			}
			return visible;
		}
	}

	//
	// Helper Methods for sublcasses
	//

	/**
	 * Returns a holder class for data within the list element
	 */
	public class ViewHolder {
		/**
		 * Stays Unknown until setModelType sees a parsed model.
		 */
		protected ModelType modelType = ModelType.Unknown;
		protected ViewPager galleryPager;
		protected ImageView[] imageViews;
		protected FeedBlockData model;
		/**
		 * Raw row JSON, passed to the image gallery on click.
		 */
		protected String origJson;
		protected TextView tvName;
		protected TextView tvSubtitle;
		protected TextView tvTimestamp;
		protected WebView wvHtml;

		protected ViewHolder() {
		}

		public void setJson(String json) {
			origJson = json;
		}

		/**
		 * A null model leaves the previous type, so a recycled holder can keep the type of the
		 * block it showed before.
		 */
		public void setModelType() {
			if (model != null) {
				modelType = ModelType.fromInt(model.modelDefinitionID);
			}
		}

		public ModelType getModelType() {
			return modelType;
		}

		public void setImageViews(ImageView[] ivArr) {
			imageViews = ivArr;
		}

		public boolean isVideoLayout() {
			return model == null ? false : model.isVideo();
		}

		public boolean isArticleLayout() {
			return model == null ? false : model.isArticle();
		}

		public boolean isTweetLayout() {
			return model == null ? false : model.isSourceTwitter();
		}

		public boolean isInstagramLayout() {
			return model == null ? false : model.isSourceInstagram();
		}

		/**
		 * Returns false here, so this holder never takes the HTML binding path.
		 */
		public boolean isHtmlLayout() {
			return false;
		}

		/**
		 * Returns the type of source for this view holder
		 */
		public SocialManager.SourceType getSourceType() {
			if (model != null) {
				if (model.isSourceFacebook()) {
					return SocialManager.SourceType.Facebook;
				} else if (model.isSourceInstagram()) {
					return SocialManager.SourceType.Instagram;
				} else if (model.isSourceTwitter()) {
					return SocialManager.SourceType.Twitter;
				}
			}
			return SocialManager.SourceType.Unknown;
		}

		/**
		 * Determines whether the view holder has a valid main image that can be clicked on
		 */
		public boolean hasValidImage() {
			// Checked before the main image opens the gallery: a bound main view and a display
			// image path are both required.
			return ((model != null) && (imageViews != null) && (imageViews.length != 0) && (imageViews[0] != null)
					&& (model.displayImage != null) && (!TextUtils.isEmpty(model.displayImage.path)));
		}

		public boolean hasValidImageGallery() {
			// A gallery needs a bound main view and at least one asset.
			return ((model != null) && (imageViews != null) && (imageViews.length != 0) && (imageViews[0] != null)
					&& (model.assets != null) && (model.assets.length != 0));
		}

		protected void setModelType(ModelType model) {
			modelType = model;
		}
	}

	//
	// Private methods
	//
	/**
	 * Handles refresh messages and nudges the feedmanager as needed
	 */
	class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// what 1 comes from scheduleAutoRefresh and refreshes the feed info; every other
			// value, including the 0 of the nudges, nudges the manager.
			switch (msg.what) {
			case 1:
				mFeedManager.refreshFeedInfo();
				break;
			default:
				mFeedManager.nudgeRefresh();
				break;
			}
			super.handleMessage(msg);
		}
	}

	/** ContentBlock handler class */
	private class ContentBlockViewedHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// obj is the ViewHolder queued by startViewedHandler.
			ViewHolder vh = (ViewHolder) msg.obj;
			AnalyticsEvent analyticsEvent;
			// Ad rows record AD_FEED_SHOW; content rows record news or social views by loader id.
			if (vh.modelType == ModelType.Ad) {
				analyticsEvent = AnalyticsEvent.AD_FEED_SHOW;
			} else {
				if (getLoaderId() == StatsBaseFragment.LoaderID.NewsFeed.getValue()) {
					analyticsEvent = AnalyticsEvent.VIEW_NEWS_CONTENT;
				} else {
					analyticsEvent = AnalyticsEvent.VIEW_SOCIAL_CONTENT;
				}
			}
			if (vh != null) {

				// the block stayed visible for the delay - record it as viewed
				switch (msg.what) {
				case CONTENT_BLOCK_RECORD_MSG_CODE:

					Map<AnalyticsEventProperty, String> map = new HashMap<AnalyticsEventProperty, String>();
					if (vh.modelType == ModelType.Ad) {
						map.put(AnalyticsEventProperty.adid, String.valueOf(vh.model.getId()));
					} else {
						// The label merges title and subtitle as generateLabel describes.
						String content = generateLabel(vh);
						map.put(AnalyticsEventProperty.action, "VIEW");
						map.put(AnalyticsEventProperty.feedid, String.valueOf(vh.model.getId()));
						map.put(AnalyticsEventProperty.itemName, String.valueOf(vh.model.getTitle()));
						map.put(AnalyticsEventProperty.msg, content);
						map.put(AnalyticsEventProperty.source, String.valueOf(vh.model.source));
					}

					AnalyticsManager.Instance.recordEvent(analyticsEvent, map);
					Logger.i("Record block with id: " + vh.model.getId() + ", " + vh.model.getSubtitle()
							+ " as viewed.");
					Logger.i("analyticsEvent type: " + analyticsEvent.name() + " source: " + vh.model.source);
					break;
				}
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Receives the feed and ad broadcasts
	 */
	private class FeedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ad actions return right after handling; only feed actions go on to update the
			// progress indicator, menu, spinner and auto-refresh.
			String action = intent.getAction();
			if (AdManager.ROTATE_IN_FEED_AD.equals(action)) {
				onRotateInFeedAd();
			} else if (AdManager.ADS_UPDATED.equals(action)) {
				onAdsUpdated();
			} else {
				if (FeedManager.FEED_ACTION_NEWCONTENT.equals(action)) {
					onNewFeedContent();
				} else if (FeedManager.FEED_ACTION_UPDATE_ERROR.equals(action)) {
					onFeedUpdateError();
				} else if (FeedManager.FEED_ACTION_UPDATE_FINISHED_BACKGROUND.equals(action)) {
					onBackgroundFeedUpdateComplete();
				} else if (FeedManager.FEED_ACTION_UPDATE_FINISHED_MANUAL.equals(action)) {
					onManualFeedUpdateComplete();
				} else if (FeedManager.FEED_ACTION_UPDATE_FINISHED_INVALIDATE.equals(action)) {
					onInvalidateFeedUpdateComplete();
				} else if (FeedManager.FEED_ACTION_UPDATE_FINISHED_NEXTPAGE.equals(action)) {
					onPageFeedUpdateComplete();
				} else if (FeedManager.FEED_ACTION_UPDATING.equals(action)) {
					onFeedUpdating();
				}
				FragmentActivity act = getActivity();
				if (act != null) {
					// The indicator follows mFeedUpdating after the callback above has updated it.
					act.setProgressBarIndeterminateVisibility(mFeedUpdating);
					// Rebuilding the menu makes onCreateOptionsMenu check mFeedUpdating again,
					// adding or removing the refresh item.
					act.supportInvalidateOptionsMenu();
				}
				if (mFeedUpdating == false) {
					if (mSwipeRefreshLayout != null) {
						mSwipeRefreshLayout.setRefreshing(false); // subclass layouts may have none
					}
					// Every feed broadcast that leaves mFeedUpdating false restarts the
					// auto-refresh timer from now.
					scheduleAutoRefresh(); // restart the auto refresh
				}
			}
		}
	}

	/**
	 * Compares the top child's top edge with the last call. If the same child moved from -20 to
	 * -50, dy is 30 and the list is scrolling down. When a new child becomes the top one, no dy is
	 * reported for that call.
	 */
	private boolean computeScroll(AbsListView view) {
		View c = view.getChildAt(0);
		float y;
		boolean scrollingDown = false;
		if (c != null) {
			y = c.getTop();

			if (c == oldTopView) {
				// If it is still showing the same view we compare
				// its top edge to the last time.
				if (oldTopY != y) {
					float dy = oldTopY - y;
					if (mListGridHost != null) {
						// The host receives every change in the top edge, in either direction.
						mListGridHost.onListScrollChanged(dy);
					}
					scrollingDown = dy > 0 ? true : false;

				}
			} else {
				// A different view is on top now; start tracking it.
				oldTopView = c;
			}
			oldTopY = y;
		}

		return scrollingDown;
	}

	/**
	 * Top edge and view from the previous computeScroll call.
	 */
	float oldTopY = 0;
	View oldTopView = null;

	/**
	 * Schedules an immediate refresh bypassing delay
	 */
	private void scheduleImmediateNudge() {
		Message msg = new Message();
		msg.what = 0;
		// Sent without delay, but still handled on the handler's looper after the current work
		// finishes.
		mRefreshHandler.sendMessage(msg);
	}

	/**
	 * Schedules a delayed refresh message to the handler.
	 */

	private void scheduleDelayedNudge() {
		Message msg = new Message();
		msg.what = 0;
		// what 0 makes the handler call nudgeRefresh after RESUME_NUDGE_DELAY.
		mRefreshHandler.sendMessageDelayed(msg, RESUME_NUDGE_DELAY);
	}

	/**
	 * The autoupdate message
	 */
	private void scheduleAutoRefresh() {
		Message msg = new Message();
		msg.what = 1;
		int schedule = getFeedAutoRefreshInterval();
		// Any pending auto-refresh is removed first, so at most one is ever queued.
		if (mRefreshHandler.hasMessages(msg.what)) {
			mRefreshHandler.removeMessages(msg.what);
		}
		// The interval from getFeedAutoRefreshInterval is used as milliseconds.
		mRefreshHandler.sendMessageDelayed(msg, schedule);
	}

	/**
	 * Cancels any update messages
	 */
	private void cancelDelayedRefresh() {
		mRefreshHandler.removeMessages(0);
		mRefreshHandler.removeMessages(1);
	}

	/**
	 * Registers the feed receiver
	 */
	private void registerReceivers() {
		// All feed status actions and both ad actions go to the one FeedReceiver; these are local
		// broadcasts within the app's process.
		IntentFilter intents = new IntentFilter();
		intents.addAction(FeedManager.FEED_ACTION_NEWCONTENT);
		intents.addAction(FeedManager.FEED_ACTION_UPDATE_ERROR);
		intents.addAction(FeedManager.FEED_ACTION_UPDATE_FINISHED_BACKGROUND);
		intents.addAction(FeedManager.FEED_ACTION_UPDATE_FINISHED_MANUAL);
		intents.addAction(FeedManager.FEED_ACTION_UPDATE_FINISHED_INVALIDATE);
		intents.addAction(FeedManager.FEED_ACTION_UPDATE_FINISHED_NEXTPAGE);
		intents.addAction(FeedManager.FEED_ACTION_UPDATING);
		intents.addAction(AdManager.ROTATE_IN_FEED_AD);
        intents.addAction(AdManager.ADS_UPDATED);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFeedReceiver, intents);
	}

	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFeedReceiver);
	}

	/**
	 * Event handler for when a non-ad feed item is clicked
	 */
	private void onContentBlockClicked(ViewHolder holder) {
		// Uses the subclass's title; the default null title leaves out the TITLE extra.
		launchFeedBlockDestination(holder, getContentBlockTargetTitle());
	}

	private void onNativeAdClicked(ViewHolder holder) {
		// The click is reported to AdManager before the ad's destination opens.
		AdManager.Instance.reportAdActivity(holder.model.getId(), AdAction.Click, null,
				getAdDestination() == null ? null : getAdDestination().toString(), AdPosition.InFeed.toString());
		launchFeedBlockDestination(holder, getAdvertisementTargetTitle());
	}

	/**
	 * Event handler for when gallery elements are clicked
	 */
	private void onGalleryClicked(ViewHolder holder) {
		if (holder.hasValidImageGallery() == true) {
			CoreApplication.getInstance().launchImageGallery(getActivity(), 1, holder.origJson, holder.imageViews[0]);
		} else {
			Logger.e(mLogTag, "Error - Invalid info for image gallery.");
		}
	}

	/**
	 * Launching the correct detail view based on the type of the content block (Image or Internal link ),or webviews.
	 */
	private void launchFeedBlockDestination(ViewHolder holder, String webViewTitle) {
		// Chosen in order: detailsURL first, then detailsHTML, then the main image; a block with
		// none of these does nothing.
		if (TextUtils.isEmpty(holder.model.detailsURL) == false) {
			// The urls can be internal links for webviews ("/Blogs")
			// external url for web views ("http://www.google.com")
			// video Urls
			// image urls
			String url = holder.model.detailsURL;

			if ("video".equalsIgnoreCase(holder.model.detailsURLType)) {
				// playing a video in a 3rd party video player
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(holder.model.detailsURL), "video/*");
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), "Unable to play this video", Toast.LENGTH_SHORT).show();
				}
			} else if ("image".equalsIgnoreCase(holder.model.detailsURLType)) {
				// displaying an image in a gallery view
				if (holder.hasValidImage()) {
					CoreApplication.getInstance().launchImageGallery(getActivity(), 2, holder.origJson, holder.imageViews[0]);
				} else {
					Logger.e(mLogTag, "Error - Invalid info for detailsURLType image.");
				}
			} else {
				// the url is a web page and should be opened in a webview
				// in our custom app browser
				// if the url starts with "/" then it is an internal page and the
				// content pages base url is prepended
				try {
					// Relative paths get the content pages base URL, for example "/Blogs" becomes
					// that base followed by "/Blogs".
					if (url.startsWith("/")) {
						url = ServerManager.Instance.getConfigStr(ServerConfig.ContentPagesBaseUrl) + url;
					}
					Intent i = new Intent(getActivity(), WebViewActivity.class);
					i.putExtra("WEBLINK", url);
					if (webViewTitle != null) {
						i.putExtra("TITLE", webViewTitle);
					}
					startActivity(i);
				} catch (Exception e) {
					Logger.e(mLogTag, "Exception generating content url");
				}

			}
		} else if (TextUtils.isEmpty(holder.model.detailsHTML) == false) {
			// The html body can be included as "detailsHTML" field in the
			// model, loading just html in a webview
			Intent i = new Intent(getActivity(), WebViewActivity.class);
			// Without a URL the HTML body itself is passed to WebViewActivity.
			i.putExtra("WEBDATA", holder.model.detailsHTML);
			startActivity(i);
		} else if (holder.hasValidImage() == true) {
			// display image in a gallery
			CoreApplication.getInstance().launchImageGallery(getActivity(), 2, holder.origJson, holder.imageViews[0]);
		}
	}

	/**
	 * Rotation offset used when assigning ads to the list slots
	 */
	private int mAdRotation = 0;

	/**
	 * Assigns ads to each of the slots in the list
	 */
	private void assignAds(Cursor cursor) {
		// Runs only with a cursor and when native ads are supported, since mAdMap exists only
		// then.
		if ((cursor != null) && (mAdMap != null)) {
			// clear out the existing ads
			int adNumber = 0;
			// Every previous assignment is dropped, so rows of the new cursor never keep ads keyed
			// by old _id values.
			mAdMap.clear();

			if (cursor.moveToFirst()) {
				do {
					ModelType modelType = getModelType(cursor);
					if (modelType == ModelType.NativeAd) {
						// Ads are taken at rotation offset plus ad count; with mAdRotation 3, the
						// first native row gets position 3 and the next 4. A null ad does not
						// advance adNumber, so the next row tries the same position.
						Ad ad = mAdHelper.getAdForPos(mAdRotation + adNumber, AdType.InFeed);
						if (ad != null) {
							mAdMap.put(cursor.getInt(cursor.getColumnIndex("_id")), ad);
							adNumber++;
						}
					}
				} while (cursor.moveToNext());
			}
			// Incremented on every call, even with no ad rows, so each reassignment shifts the ads
			// by one.
			mAdRotation++;
			// Feed items are counted as all rows minus the ads actually assigned.
			Logger.d(mLogTag, String.format("Assigning ads - Feed items:%d Ads:%d", cursor.getCount() - adNumber, adNumber));
		}
	}

	/**
	 * Rotates ads shown in the list
	 */
	private void rotateAds() {
		if (mAdapter != null) {
			// Uses the adapter's current cursor; CursorAdapter moves to each row itself when
			// binding, so the cursor position left by assignAds does not matter.
			assignAds(mAdapter.getCursor());
			// Rebinds the visible ad rows at once so they show their new ads.
			refreshAdViews();

            // scan the active list for any ads that might now have different ad ids from the new ads assigned and report them
			manipulateAds(false);
		}
	}

	/**
	 * Display and report ads that are now visible.
	 */
	private void manipulateAds(boolean onlyUpdateContentBlocks) {
		Logger.d(mLogTag, "Manipulating ads");
		SparseArray<Long> currAds = null;

		// only handle the visible elements
		int firstPos = 0;
		// Child index of the last visible row; with rows 10 to 14 visible, children 0 to 4 are
		// checked.
		int lastPos = mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition();
		int i;
		ArrayList<ViewHolder> contentBlocks = new ArrayList<ViewHolder>();
		for (i = firstPos; i <= lastPos; i++) {
			View v = mListView.getChildAt(i);
			ViewHolder vh = (v == null ? null : (ViewHolder) v.getTag());
			// In content mode, every visible row counts, ads included. Either mode needs a model
			// id above 0 and at least half the row visible. Rows without a model are skipped.
			if ((vh != null) && ((vh.modelType == ModelType.NativeAd) || onlyUpdateContentBlocks)
					&& (vh.model != null) && (vh.model.getId() > 0) && isAdVisible(v)) {
				// block is visible
				if (onlyUpdateContentBlocks) {
					// Content mode only collects the blocks and leaves ad tracking unchanged.
					contentBlocks.add(vh);
				} else {
					if (currAds == null) {
						currAds = new SparseArray<Long>();
					}
					// The time first seen; an ad still visible from before gets its earlier time
					// back below.
					currAds.put(vh.model.getId(), System.currentTimeMillis());
				}

				Logger.d(
						mLogTag,
						String.format(onlyUpdateContentBlocks ? "Content Block[ID:%d, Title:%s] is visible"
								: "Ad[ID:%d, Title:%s] is visible", vh.model.getId(), vh.model.getTitle() == null ? ""
								: vh.model.getTitle()));
			}
		}

		// resolve difference in ads
		if (onlyUpdateContentBlocks == true) {
			// Queues delayed view records for the collected blocks, replacing any still pending.
			startViewedHandler(contentBlocks);
		} else {
			boolean existingAd = false;
			// Ads still visible keep their earlier time and leave mActiveAdsMap, so what remains
			// there are ads that scrolled away. With active {7, 9} and visible {7, 12}: 7 keeps
			// its time, 12 is new, and 9 is reported.
			if ((currAds != null) && (mActiveAdsMap != null)) {
				for (i = 0; i < currAds.size(); i++) {
					int key = currAds.keyAt(i);
					Long ts = mActiveAdsMap.get(key);
					if (ts != null) {
						existingAd = true;
						currAds.put(key, ts);
						mActiveAdsMap.remove(key);
					}
				}
			}

			// report the ads that are no longer visible
			if (mActiveAdsMap != null) {
				reportAds(mActiveAdsMap);
			}

			// Rotation changes only when no visible ad was already active: it stops when ads were
			// active and none are visible now, and starts when only new ads are visible.
			if (existingAd == false) {
				if (currAds == null) {
					if (mActiveAdsMap != null) {
						// stop ad rotating
						mAdHelper.stopInFeedAdRotation();
					}
				} else {
					// start ad rotating
					mAdHelper.startInFeedAdRotation();
				}
			}
			// Visible ads with their first-seen times become the new active set, or null when none
			// are visible.
			mActiveAdsMap = currAds;
		}
	}

	private void clearOutAds() {
		// Ads still visible are reported as if they left now, and rotation stops.
		if (mActiveAdsMap != null) {
			// stop ad rotating
			mAdHelper.stopInFeedAdRotation();
			reportAds(mActiveAdsMap);
			mActiveAdsMap = null;
		}
        // Called only from onPause when mAdHelper exists, which means native ads are on and mAdMap
        // is not null.
        mAdMap.clear();
	}

	/** Report ads */
	private void reportAds(SparseArray<Long> adsMap) {
		for (int i = 0; i < adsMap.size(); i++) {
			int key = adsMap.keyAt(i);
			reportAd(key, adsMap.get(key));
		}
	}

	/** Report each ad */
	private static final long AD_VISIBILITY_TIME_THRESHOLD = 3 * 1000; // 3 seconds

	/**
	 * An ad visible for more than 3 s gets a View report at its start time and a Close report at
	 * now; for example visible at 1000 ms and reported at 5000 ms gives 4000 > 3000, so both are
	 * sent. Shorter showings are only logged.
	 */
	private void reportAd(int adID, long timestamp) {
		long currStamp = System.currentTimeMillis();
		if (currStamp - timestamp > AD_VISIBILITY_TIME_THRESHOLD) {
			AdManager.Instance.reportAdActivity(adID, AdAction.View, null, getAdDestination() == null ? null
					: getAdDestination().toString(), AdPosition.InFeed.toString(), timestamp);
			AdManager.Instance.reportAdActivity(adID, AdAction.Close, null, getAdDestination() == null ? null
					: getAdDestination().toString(), AdPosition.InFeed.toString(), currStamp);
		} else {
			Logger.d(mLogTag, String.format("Ad display time :%d", currStamp - timestamp));
		}

		// The analytics event is recorded whatever the display time.
		if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
			AnalyticsEvent analyticsEvent = AnalyticsEvent.AD_FEED_SHOW;
			Map<AnalyticsEventProperty, String> map = new HashMap<AnalyticsEventProperty, String>();
			map.put(AnalyticsEventProperty.adid, String.valueOf(adID));
			AnalyticsManager.Instance.recordEvent(analyticsEvent, map);
		}
	}

	/**
	 * Determines whether the currently visible ad should be visible in the app
	 * 
	 * @param v
	 * @return true if at least 50% of the ad is visible in the screen
	 */
	private boolean isAdVisible(View v) {
		// Counts only the rows inside the list's bounds. With height 200 and top -60, 140 px are
		// visible, 70 percent, so true. Integer division rounds down: 99 of 200 gives 49 percent,
		// so false.
		if (v != null) {
			int height = v.getHeight();
			if (height > 0) {
				int visibleHeight = height;
				if (v.getTop() < 0) {
					visibleHeight += v.getTop();
				}
				if (v.getBottom() > mListView.getHeight()) {
					visibleHeight -= (v.getBottom() - mListView.getHeight());
				}

				int minVisibilityPct = 50;
				Logger.d(mLogTag, String.format(
						"Ad is visible:%s. visibleHeight:%d, height:%d, Percent Visible:%d", String
								.valueOf(visibleHeight * 100 / height >= minVisibilityPct), visibleHeight, height,
						visibleHeight * 100 / height));
				return (visibleHeight * 100 / height >= minVisibilityPct) ? true : false;
			}
		}
		return false;
	}

	/**
	 * Refreshes the native ad views currently showing in the List
	 */

	private void refreshAdViews() {
		AbsListView list = mListView;
		final int start = list.getFirstVisiblePosition();

		for (int i = start, j = list.getLastVisiblePosition(); i <= j; i++) {
			// Child views are indexed from the first visible position, not from the adapter
			// position.
			View v = list.getChildAt(i - start);
			ViewHolder holder = (v == null ? null : (ViewHolder) v.getTag());

			if (holder != null && holder.modelType == ModelType.NativeAd) {
				// The existing view is passed as convertView, so the adapter rebinds it in place
				// with the ad now in mAdMap.
				list.getAdapter().getView(i, v, list);

			}
		}
	}

	/**
	 * Shares the feed block data
	 */
	private void share(FeedBlockData feedData) {
		Logger.d(mLogTag, String.format("Sharing [%s]...", feedData.shareURL));
		// Shares the block's URL together with its title.
		SocialManager.Instance.shareText(getActivity(), feedData.shareURL, feedData.title);
	}

	/**
	 * Likes the feed block. The FB session should already be setup for this
	 */
	private void like(FeedBlockData feedData) {
		String facebookID = feedData.getFacebookID();
		// Blocks without a Facebook id are logged and not liked.
		if (TextUtils.isEmpty(facebookID) == true) {
			Logger.d(mLogTag, "Feed block's source item ID is invalid.");
		} else {
			// start liking process
			Logger.d(mLogTag, "liking feed block...");
			// Login is requested first, with Like queued as the pending operation and the block
			// kept in mPendingData.
			setFacebookOperation(SocialManager.FacebookOperation.Login);
			setFacebookPendingOperation(SocialManager.FacebookOperation.Like);
			mPendingData = feedData;
		}
	}

	/**
	 * Comments on the feed data
	 */
	private void comment(FeedBlockData feedData) {
		Logger.d(mLogTag, "commenting on feed block...");
	}

	/**
	 * Twitter callbacks
	 */
	private void processTwitterCallback(Uri uri) {
		// Only URIs that begin with the host's callback URL are handed to SocialManager.
		if ((uri != null) && (uri.toString().startsWith(mTwitterCallbackUrl))) {
			SocialManager.Instance.processTwitterCallback(getActivity(), mTwitterCallbackUrl, uri);
		}
	}

	// Instagram callbacks
	private void processInstagramCallback(Uri uri) {
		// Same prefix rule as the Twitter callback, using the Instagram callback URL.
		if ((uri != null) && (uri.toString().startsWith(mInstagramCallbackUrl))) {
			SocialManager.Instance.processInstagramCallback(getActivity(), mInstagramCallbackUrl, uri);
		}
	}

	/**
	 * Ensures that the user is logged in
	 */
	private int ensureLogin() {
		// record the ret code
		int loginState = AuthManager.Instance.getLoginState();

		// When not logged in, a sign-in prompt appears; the state read above is still returned, so
		// the caller's action does not wait for sign-in.
		if (LoginState.LoggedIn != AuthManager.Instance.getLoginState()) {
			ErrorDialog errDialog = new ErrorDialog(getActivity(), new ErrorDialog.ErrorDialogListener() {

				@Override
				public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked) {
					if (buttonClicked == ErrorDialog.ErrorDialogButton.Positive) {
						// Get Settings to force auth
						Intent i = new Intent(AuthManager.ACTION_FORCE_AUTH);
						// Confirming the prompt sends a force-auth local broadcast.
						CoreApplication.getInstance().localBroadcast(i);
					}
				}
			});
			errDialog.setValues(R.string.Sign_In, R.string.sign_in_prompt_text, R.string.Sign_In, R.string.cancel);
			errDialog.show();
		}
		return loginState;
	}

	//
	// private helpers
	//

	/**
	 * Updates the list from a new set of data
	 */
	private void updateListWithNewData(final ModelType modelType, final FeedManager.FeedGroupType groupType, final String[] jsonArr) {
		// The generation is captured before the task starts. If parse A (1) finishes after a later
		// parse B (2), A's result is dropped because 1 does not equal 2.
		final int generation = ++mParseGeneration;
		new AsyncTask<Integer, Integer, FeedBlockData[]>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected FeedBlockData[] doInBackground(Integer... params) {
				FeedBlockData[] newData = null;
				// No JSON, or an empty array, returns null, so rows keep parsing on demand.
				if ((jsonArr != null) && (jsonArr.length != 0)) {
					newData = new FeedBlockData[jsonArr.length];
					for (int i = 0; i < jsonArr.length; i++) {
						try {
							// A row that fails to parse stays null in the array, and
							// instantiateModel then gives that row a null model.
							newData[i] = createModelFromJson(modelType, groupType, jsonArr[i]);
						} catch (JsonSyntaxException jse) {
							Logger.logException(mLogTag, jse);
						}
					}
				}

				return newData;
			}

			@Override
			protected void onPostExecute(FeedBlockData[] result) {
				// Results from older parses are dropped, so mData always matches the cursor now in
				// the adapter.
				if (generation != mParseGeneration) {
					return;
				}
				mData = result;
				// mUpdating is cleared only by the current parse.
				mUpdating = false;
			}
		}.execute(0);
	}

	/**
	 * Builds the analytics label. Title "Goal" with subtitle "goal scored" gives the subtitle,
	 * since the comparison ignores case. Title "Match" with subtitle "Report" gives "Match -
	 * Report". A title without a subtitle gives the title, and no title gives "".
	 */
	private String generateLabel(ViewHolder vh) {
		String content = "";
		if (vh.model.getTitle() != null) {
			content = String.valueOf(vh.model.getTitle());
			if (vh.model.getSubtitle() != null) {
				String st = String.valueOf(vh.model.getSubtitle().toLowerCase());
				String ti = String.valueOf(vh.model.getTitle()).toLowerCase();

				if (st.startsWith(ti)) {
					content = vh.model.getSubtitle();// replace with subtitle
				} else {
					content = vh.model.getTitle() + " - " + vh.model.getSubtitle();
				}
			}
		}
		return content;
	}
}
