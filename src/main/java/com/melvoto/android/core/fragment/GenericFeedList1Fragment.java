/*
 * Shows a list of feed rows from a local store, filtered by feed group type and a team identifier,
 * and sorted by title. onCreate loads a config shared by every instance and reads the team
 * identifier, a color and a title from the fragment arguments. onCreateView attaches the adapter
 * and starts the loader. For each row, the adapter deserializes the row's JSON into a PlayerBlock
 * and fills a reusable view holder. Clicking a Chef row opens a detail activity with the
 * identifiers, position and colors. The feed callbacks hide the list and show progress while an
 * update runs, then restore the list when it finishes or fails.
 */
package com.melvoto.android.core.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.daimajia.swipe.adapters.CursorSwipeAdapter;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.config.ConfigLoader;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.util.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.winterwonderland.DetailActivity;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.bll.GenericFeedManager1;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.config.ServerConfig;
import com.melvoto.android.core.config.fragment.GenericFeedList1FragmentConfig;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.sal.feed.FeedBlockData;
import com.melvoto.android.core.sal.feed.sports.PlayerBlock;
import com.melvoto.android.core.ui.ModelType;

import java.net.MalformedURLException;
import java.net.URL;

public class GenericFeedList1Fragment extends ListGridFragment implements AdapterView.OnItemSelectedListener {

	/**
	 * Static, so it is loaded once by the first instance's onCreate and shared by every instance
	 * after that. getFeedManager, onItemClick and bindTitles all read its type, so they rely on
	 * onCreate having run first.
	 */
	private static GenericFeedList1FragmentConfig mConfig;
	
	/**
	 * Set from the "sbBgColor" argument, and null when that argument is absent. The value is
	 * forwarded to the detail activity as both "sbBgColor" and "abBgColor".
	 */
	String color; 
	/**
	 * Default used when the arguments carry neither "data" nor "data4". The value ends up inlined
	 * in the SQL selection and is forwarded to the detail activity.
	 */
	private int mTeamID =  203108;
	public GenericFeedList1Fragment() {

		mLogTag = "PLAYER_FEED_LIST";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (mConfig == null) {
			mConfig = ConfigLoader.getConfigObject(getActivity(), R.raw.fragment_generic_feed_1_list_config, GenericFeedList1FragmentConfig.class);
		}
		Bundle b = getArguments();
		//obtain the team identifier from fragment arguments
		Intent intent = this.getActivity().getIntent();
	     // "data" is read first. The block below lets "data4" override it: with data=5 and
	     // data4=7, mTeamID ends up as 7.
	     if(b != null){
	    	 try {
					if(b.containsKey("data"))
					{
						mTeamID = b.getInt("data");
					}

				} catch (Exception e) {
					Logger.e("Error obtaining Talent object from the parcel.");

				}
	     }
		// Requires an activity intent as well as arguments, although only the arguments are read
		// here.
		if (intent != null && b != null){
		  if(b.containsKey("data4"))
		  {
			  mTeamID = b.getInt("data4");
		  }
		  if(b.containsKey("sbBgColor")){
			  color=b.getString("sbBgColor");
		  }
		    // The title set here is read back in onFeedBlockExClicked and passed on under the same
		    // key.
		    if(b.containsKey("isafeatureitem")){
		    	String title = b.getString("isafeatureitem");
			    
			    this.getActivity().setTitle(title);

		    }
		}
		// The base class's onCreate runs last, so mConfig and mTeamID are already set when it
		// runs.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onFeedUpdating() {
		// Hides the list and shows progress. The background, manual and invalidate completion
		// callbacks and the error callback undo this, but a page completion leaves both as they
		// are.
		showProgressAnimation(true);
		setUIVisibility(false);
		super.onFeedUpdating();


	}

	@Override
	protected void onFeedUpdateError() {
		super.onFeedUpdateError();

        setUIVisibility(true);
        showProgressAnimation(false);

	}

	@Override
	protected void onPageFeedUpdateComplete() {

        super.onPageFeedUpdateComplete();
	}

	@Override
	protected void onBackgroundFeedUpdateComplete() {
        super.onBackgroundFeedUpdateComplete();
        setUIVisibility(true);
        showProgressAnimation(false);
	}

	@Override
	protected void onManualFeedUpdateComplete() {
        super.onManualFeedUpdateComplete();
        setUIVisibility(true);
        showProgressAnimation(false);
	}

	@Override
	protected void onInvalidateFeedUpdateComplete() {
        super.onInvalidateFeedUpdateComplete();
        setUIVisibility(true);
        showProgressAnimation(false);
	}

	private void setUIVisibility(boolean visible) {

		// The list view is null until onCreateView has run, so the call logs the problem instead
		// of throwing.
		if (mListView == null) {
			Logger.e(mLogTag,"Error - list view is null!");
		}else{
			mListView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}


	}

	@Override
	protected FeedBlockData createModelFromJson(ModelType modelType, FeedManager.FeedGroupType groupType, String json)
			throws JsonSyntaxException {

		// The group type is ignored. Every row is deserialized the same way.
		return deserializeJson(modelType, json);
	}

	private PlayerBlock deserializeJson(ModelType modelType, String json) {

		Class<?> className = PlayerBlock.class;

		try {
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();

			// Every model type, including the default case, maps to PlayerBlock.
			switch (modelType) {
			case Chef:
			default:
				className = PlayerBlock.class;
				break;
			}

			return (PlayerBlock) gson.fromJson(json, className);

		} catch (JsonSyntaxException e) {
			Logger.e(mLogTag,"Error - Cannot  json.");
			Logger.logException(mLogTag, e);
		} catch (Exception e) {
			Logger.e(mLogTag,"Unknown Exception while deserializing Designer json.");
			Logger.logException(mLogTag, e);
		}

		// Reached after a JSON error has been logged. Callers get a null model, and bindTitles and
		// bindImageView then hide their views.
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


			View view = inflater.inflate(R.layout.fragment_teamroster, container, false);

			mListView = (ListView) view.findViewById(R.id.teamRoster);
			// mAdapter comes from the base class and must be attached before the loader starts
			// delivering rows.
			mListView.setAdapter(mAdapter);

			mListView.setOnScrollListener(this);
			mListView.setOnItemClickListener(this);

				//Track analytics
				if(Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)){
					AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_TEAM_ROSTER);
				}

		// Uses loader id 0 from getLoaderId on the activity's loader manager, with this fragment
		// supplying the callbacks.
		this.getActivity().getSupportLoaderManager().initLoader(getLoaderId(), null, this);
		return view;
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {


		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected CursorAdapter getListAdapter() {

		// The adapter starts with no cursor and flags 0.
		return new GenericList1JsonCursorAdapter(getActivity(), null, 0);
	}

	protected class GenericList1JsonCursorAdapter extends CursorSwipeAdapter {

		/**
		 * Makes sure the one-time block in bindView runs only on the first bind of this adapter.
		 */
		private boolean called = false;
		private Cursor mCursor;

		public GenericList1JsonCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		public int getSwipeLayoutResourceId(int position) {
			return R.id.swipeLayout;
		}

		@SuppressWarnings("EmptyMethod")
		public void notifyDatasetChanged() {}

		@Override
		public View newView(Context ctx, Cursor cursor, ViewGroup root) {

			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			return inflater.inflate(R.layout.feed_swipable_block2, null);
		}

		@Override
		public void bindView(View view, Context ctx, Cursor cursor) {

			// Runs on the first bind only: it keeps that cursor and calls onContentChanged once.
			if (!called) {
				mCursor = cursor; 
	            onContentChanged();
				called = true;
	        }
			
			//get json
			String json = cursor.getString(cursor.getColumnIndex("json"));

			//view holder

			GenericFeedViewHolder holder = getViewHolder(view);
			// Reads the model type, group type and item id from the same cursor row. The holder
			// must have them before the model is built and the views are filled.
			ModelType modelType = getModelType(cursor);
			FeedManager.FeedGroupType gt = getFeedGroupType(cursor);
			
			holder.setGroupType(gt);

			int fiid = getFeedItemId(cursor);
			holder.setFeedItemId(fiid);

			//model
			instantiateModel(modelType, holder, json);

			holder.setJson(json);

			holder.bindTitles(view);
			holder.bindImageView(view);

			// Storing the holder lets getViewHolder reuse it when the view is recycled, and lets
			// onItemClick read it.
			view.setTag(holder);		
		}

		@Override
		public int getItemViewType(int position) {
			
			// Every position reports the Designer view type, which matches the single type from
			// getViewTypeCount.
			ModelType type = ModelType.Designer;
			
			return type.getViewType();
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		protected GenericFeedViewHolder getViewHolder(View view) {
			
			Object restoreHolder = view.getTag();

			// A recycled view already carries its holder, so only a fresh view gets a new one.
			return (restoreHolder == null) ? new GenericFeedViewHolder() : (GenericFeedViewHolder) restoreHolder;
		}

		protected void instantiateModel(ModelType modelTypeFromAppConfig, ViewHolder holder, String json) {
			
			// Exceptions are logged rather than rethrown, so a failing row still binds, showing a
			// null model.
			if(holder == null) {
				return;	
			}

			try {
				GenericFeedViewHolder vh = (GenericFeedViewHolder) holder;
				
				vh.setModelType(modelTypeFromAppConfig);
				vh.setBlockObject(deserializeJson(modelTypeFromAppConfig, json));

				
			} catch (JsonSyntaxException e) {
				Logger.e(mLogTag, "Error - cannot deserialize json.");
				Logger.logException(mLogTag, e);
			} catch (Exception e) {
				Logger.e(mLogTag, "Unknown Exception while deserializing json.");
				Logger.logException(mLogTag, e);
			}
		}
		
		private void bindSwipeActions(View view) {
			
			GenericFeedViewHolder tag = (GenericFeedViewHolder) view.getTag();
		}

	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
				
		//specify config class
		GenericFeedViewHolder holder = (GenericFeedViewHolder) view.getTag();
		
		// Without a holder, the click falls back to the base class's handling.
		if (holder == null) {

			super.onItemClick(parent, view, position, id);
			
		} else {

			ModelType modelType = holder.getModelType();

			// Only Chef rows open the detail screen; every other type goes to the base class.
			switch (modelType) {
			case Chef :

				switch (mConfig.getType()) {
				}

				onFeedBlockExClicked(position, holder);
				break;
			default: super.onItemClick(parent, view, position, id);
			}
		}

	}
	
	@Override
	protected int getEdgeScrollThreshold() {
		// disable for this fragment
		return -1;
	}
/**
 * Needs both the holder and its model to be non-null. Otherwise it only logs.
 */
private void onFeedBlockExClicked(int position, GenericFeedViewHolder vh) {
		
		if (vh != null && vh.getPlayer() != null) {
			Class cls = getDetailActivity(vh);
			if (cls != null) {
				
				Intent intent = new Intent(getActivity(), cls);
				// mIDArr comes from the base class and is sent with the clicked position, so the
				// detail screen can locate the row in it.
				intent.putExtra("data", mIDArr);
				intent.putExtra("data2", position);
				// The group type value is wrapped in a one-element int array.
				intent.putExtra("data3",new int[]{(vh.getGroupType().getValue())});
				intent.putExtra("data4", mTeamID);

				intent.putExtra("isafeatureitem", this.getActivity().getTitle());
				intent.putExtra("sbBgColor", color);
				intent.putExtra("abBgColor", color);
				startActivity(intent);
			}
		}else {
			
			Logger.e(mLogTag, "Error - object is null");		
		}
	}

	/**
	 * Only Chef maps to DetailActivity. Any other type returns null, and then no activity starts.
	 */
	private Class getDetailActivity(ViewHolder vh) {

		Class cls = null;

		ModelType modelType = vh.getModelType();

		switch (modelType) {
		case Chef: cls = DetailActivity.class; break;
		}

		return cls;
	}

	@Override
	public FeedManager getFeedManager() {

		// The feed manager is chosen by the config type, so mConfig must already be loaded.
		return GenericFeedManager1.getInstance(mConfig.getType());
	}

	@Override
	public int getLoaderId() {

		return 0;
	}

	@Override
	public AdDestination getAdDestination() {

		return null;
	}



	/**
	 * Adds the group type and feed item id to the model held by the base ViewHolder.
	 */
	protected class GenericFeedViewHolder extends ViewHolder {

		protected FeedManager.FeedGroupType mGroupType;
		protected int mFeedItemId = 0;
		
		protected GenericFeedViewHolder() {}
		
		public void setBlockObject(FeedBlockData player) {
			
			model = player;
		}
		
		public FeedBlockData getPlayer() {
			
			return model;
		}
		
		public void setFeedItemId(int id) {
			
			mFeedItemId = id;
		}

		public int getFeedItemId() {
			
			return mFeedItemId;
		}
			
		public void setGroupType(FeedManager.FeedGroupType groupType) {
			
			mGroupType = groupType;
		}

		public FeedManager.FeedGroupType getGroupType() {
			
			return mGroupType;
		}
		
		/**
		 * Returns true when the title, subtitle or title3 view is shown; the title4 view does not
		 * affect the result. When the fragment is not attached, it returns false without touching
		 * the views, which also avoids calling getString.
		 */
		public boolean bindTitles(View view) {

			boolean retval = false;
			String tagValue1 = null, tagValue2 = null;
			
			if(!isAdded()){
                return retval;
			}

			// A subtitle is built only when the config type is 4 and the row's group type is Chef.
			// Otherwise the model keeps whatever subtitle came from its JSON.
			switch (mConfig.getType()) {

			case 4:

				switch (mGroupType) {

				case Chef:
					PlayerBlock player = (PlayerBlock) model;
					if (player == null) break;

					if (player.isCoach()) {
						model.subtitle = getString(R.string.Coach); 
					} else {

						// Builds the subtitle, skipping each empty field. For example, jersey 23,
						// age 25, height 6-7 and weight 220 give "#23 | 25 yrs | 6-7 | 220 lbs".
						// With an empty age, the same player gives "#23 | 6-7 | 220 lbs".
						model.subtitle = String.format("%s%s%s%s",

								TextUtils.isEmpty(player.getJerseyNumber()) ? "" : "#" + player.getJerseyNumber() + " | ",
										TextUtils.isEmpty(player.getAge()) 			? "" : player.getAge() + " yrs | ",
												TextUtils.isEmpty(player.getDisplayHeight()) 		? "" : player.getDisplayHeight(),
														TextUtils.isEmpty(player.getWeight()) 		? "" : " | " + player.getWeight() + " lbs" );
					}

					break;
				}

				break;
			}

			tvName = (TextView) view.findViewById(R.id.title1);

			if (tvName != null) {

				// The title is hidden when there is no model, when the title is empty, or when the
				// model sets hidetitle.
				if (model == null || TextUtils.isEmpty(model.title) || model.hidetitle) {

					tvName.setVisibility(View.GONE);

				} else {

					tvName.setVisibility(View.VISIBLE);
					WidgetHelper.setSafeText(tvName, model.title);
					retval = true;
				}
			}

			tvSubtitle = (TextView) view.findViewById(R.id.title2);

			if (tvSubtitle != null) {

				if (model == null || TextUtils.isEmpty(model.subtitle)) {

					tvSubtitle.setVisibility(View.GONE);

				} else {

					tvSubtitle.setVisibility(View.VISIBLE);
					WidgetHelper.setSafeText(tvSubtitle, model.subtitle);
					retval = true;
				}
			}

			tvTimestamp = (TextView) view.findViewById(R.id.title3);

			if (tvTimestamp != null) {

				if (model == null || TextUtils.isEmpty(tagValue1)) {

					tvTimestamp.setVisibility(View.GONE);

				} else {

					tvTimestamp.setVisibility(View.VISIBLE);
					WidgetHelper.setSafeText(tvTimestamp, tagValue1);
					retval = true;
				}
			}

			TextView tvSponsor = (TextView) view.findViewById(R.id.title4);

			if (tvSponsor != null) {

				if (model == null || TextUtils.isEmpty(tagValue2)) {

					tvSponsor.setVisibility(View.GONE);

				} else {

					tvSponsor.setVisibility(View.VISIBLE);
					tvSponsor.setText(tagValue2);
				}
			}

			return retval;
		}
		
		
		/**
		 * Returns early when there is no model or the layout has no mainImage view.
		 */
		public void bindImageView(View view) {

			imageViews = new ImageView[] { (ImageView) view.findViewById(R.id.mainImage) };

			if (model == null || imageViews == null || imageViews.length <= 0 || imageViews[0] == null) return ;

			NetworkImageView mainImageView = (NetworkImageView) imageViews[0];
			mainImageView.setVisibility(View.VISIBLE);

			try {
				
				String imageUrl;

				// Without an image path, the constant URL is used. The image manager then gets the
				// player_default drawables passed below.
				if (model.displayImage == null || TextUtils.isEmpty(model.displayImage.path)) {
					imageUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
				}	else {
					// Joins the configured base URL and the path with a slash: base B and path
					// p/x.jpg give B/p/x.jpg.
					imageUrl = String.format("%s/%s", ServerManager.Instance.getConfigStr(ServerConfig.ImageBaseUrl), model.displayImage.path);
				}

				try {
					@SuppressWarnings("unused")
					URL imageUri = new URL(imageUrl);

					if (model.displayImage != null && !TextUtils.isEmpty(model.displayImage.path)) {
						imageUrl = ImageManager.Instance.getDensitySpecThumbUrl(model.displayImage.path);
					}

				} catch (MalformedURLException e) {
					imageUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
				}

				Logger.e(mLogTag, "imageUrl: " + imageUrl);

				// Passes player_default for both drawable arguments.
				ImageManager.Instance.setNetworkViewImage(imageUrl, mainImageView, R.drawable.player_default, R.drawable.player_default);


			} catch (Exception e) {
				Logger.e(mLogTag, "Exception while loading image");
			}
		}
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		inflater.inflate(R.menu.menu_schedule_feed, menu);

		// Refresh is removed while a load is running, and search is always removed.
		if (isLoading()){
			menu.removeItem(R.id.action_refresh);
		}

		menu.removeItem(R.id.action_search);
	}

	@Override
	protected String[] getFeedProjectionColumns() {

		final String userId = AuthManager.Instance.getUserId();

		if(TextUtils.isEmpty(userId)) {

			Logger.e(mLogTag, "Error obtaining UserID");
		}

		String[] projectionColumns = new String[8];
		// bindView reads the "json" column by name, so it must stay in the projection.
		projectionColumns[0] = "_id";
		projectionColumns[1] = "model_def_id";
		projectionColumns[2] = "feed_item_id";
		projectionColumns[3] = "json";
		projectionColumns[6] = "group_type";
		return projectionColumns;
	}

	@Override
	protected String getFeedSelectionColumns() {

		StringBuilder sb = new StringBuilder();
		// Values are inlined rather than bound, which is why getFeedSelectionArgs returns null.
		// For example, group value 3 and team 203108 give "group_type = 3 AND feed_sort_number_1 =
		// 203108".
		sb.append("group_type = " + getFeedManager().getFeedGroupType().getValue());
		sb.append(" AND feed_sort_number_1 = " + mTeamID);
		Logger.d(mLogTag, "DB query selection: " + sb.toString());

		return sb.toString();
	}

	@Override
	protected String[] getFeedSelectionArgs() {

		return null;
	}

	@Override
	protected String getFeedSortColumns() {

		// Sorts ascending by title, ignoring case.
		return "title COLLATE NOCASE ASC";
	}

	@Override
	protected int getFeedAutoRefreshInterval() {

		return Config.Instance.getConfigIntVal(ConfigValue.CuisineFeedAutoRefreshInterval);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}


}
