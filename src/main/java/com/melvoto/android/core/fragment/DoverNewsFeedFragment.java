/*
 * Shows the Dover news feed as a list, taking rows from NewsFeedManager and parsing each row's
 * JSON into DoverFeedBlockData with Gson. Its cursor adapter gives gallery rows a ViewPager of
 * network images: bindGalleryPagers filters the assets, GalleryPagerAdapter builds one
 * FeedImageView per page through getImageDataFromServer, and a tap goes through toAssetIndex and
 * hasValidImageGallery before FeedGalleryDoverActivity opens with the row's original JSON. Twitter
 * and Instagram rows get their own header, time stamp and source icon binding; other rows use the
 * inherited adapter.
 */
package com.melvoto.android.core.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.customviews.FeedImageView;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.sal.ImageInfo;
import com.symenix.android.base.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.doverspeedway.FeedGalleryDoverActivity;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.NewsFeedManager;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.bll.SocialManager;
import com.melvoto.android.core.config.ServerConfig;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.sal.feed.doverspeedway.DoverFeedBlockData;
import com.melvoto.android.core.ui.ModelType;

import java.io.IOException;
import java.util.ArrayList;

public class DoverNewsFeedFragment extends ListGridFragment
{

	@Override
	public FeedManager getFeedManager()
	{
		return NewsFeedManager.getInstance();
	}

	@Override
	public int getLoaderId()
	{
		return StatsBaseFragment.LoaderID.NewsFeed.getValue();
	}

	@Override
	public AdDestination getAdDestination()
	{
		return AdDestination.NewsFeed;
	}

	@Override
	public boolean supportTwitter()
	{
		return false;
	}

	@Override
	public boolean supportInstagram()
	{
		return false;
	}

	@Override
	protected CursorAdapter getListAdapter()
	{
		return new TeamInfoJsonCursorAdapter(getActivity(), null, 0);
	}

	/**
	 * Does nothing when the row has no galleryPager view or no assets. Otherwise it keeps only
	 * non-null assets with a non-empty path, in their original order, and gives the pager a fresh
	 * adapter over that list. For assets [a, null, b with empty path, c] the pager gets two pages,
	 * a and c, so page indexes no longer match model.assets indexes. The pager is stored on the
	 * holder because hasValidImageGallery needs it non-null.
	 */
	protected void bindGalleryPagers(View view, ViewHolder holder)
	{
		if (view == null || holder == null || holder.model == null) return;

		holder.galleryPager = (ViewPager) view.findViewById(R.id.galleryPager);
		if (holder.galleryPager != null && holder.model.assets != null)
		{
			ArrayList<ImageInfo> images = new ArrayList<>();
			for (int i = 0; i < holder.model.assets.length; i++)
			{
				if (holder.model.assets[i] != null && !TextUtils.isEmpty(holder.model.assets[i].path)) images.add(holder.model.assets[i]);
			}

			// An empty filtered list still gives a zero-length array, so the pager gets an adapter
			// with no pages.
			ImageInfo[] objectArray = images.toArray(new ImageInfo[images.size()]);

			if (objectArray != null)
			{
				GalleryPagerAdapter adapter = new GalleryPagerAdapter(objectArray, holder);
				holder.galleryPager.setAdapter(adapter);
			}
		}
	}

	/**
	 * The URL is the ImageBaseUrl setting, then "/", then the asset path, so base B and path p
	 * give B/p. A null imageInfo falls back to ratio 1 and an empty path.
	 */
	private FeedImageView getImageDataFromServer(final ImageInfo imageInfo)
	{
		String serverURL = null;
		try
		{
			// On IOException, serverURL stays null and the error is printed; no image load is
			// started for that page.
			serverURL = ServerManager.Instance.getConfigStr(ServerConfig.ImageBaseUrl) + "/";
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		float ratio = imageInfo == null ? 1f : imageInfo.aspectRatio;
		String path = imageInfo == null ? "" : imageInfo.path;
		String url = serverURL + path;
		int height = Config.Instance.getConfigIntVal(ConfigValue.FeedBlockImageHeight);

		FeedImageView imageView = new FeedImageView(getActivity());
		imageView.setImageHeight(height);
		// A positive FeedBlockImageHeight makes the load call get ratio 0; a height of 0 passes
		// the asset's own aspect ratio.
		if (height > 0)
		{
			ratio = 0.0f;
		}

		if (serverURL != null)
		{
			ImageManager.Instance.setNetworkViewImage(url, imageView, R.drawable.feed_loading, R.drawable.feed_loading, ratio);
		}
		return imageView;
	}

	// Maps a pager position, which counts only non-null assets with a non-empty path, to its index in model.assets.
	private int toAssetIndex(ViewHolder viewHolder, int position)
	{
		if (viewHolder.model == null || viewHolder.model.assets == null) return position;
		// Because of && short-circuiting, count only advances on qualifying assets. For assets [a,
		// null, b with empty path, c] and position 1: a makes count 0, null and b are skipped, c
		// makes count 1, so 3 is returned. A position past the last qualifying asset comes back
		// unchanged.
		int count = -1;
		for (int i = 0; i < viewHolder.model.assets.length; i++)
		{
			if (viewHolder.model.assets[i] != null && !TextUtils.isEmpty(viewHolder.model.assets[i].path) && ++count == position) return i;
		}
		return position;
	}

	private void onGalleryItemClick(ViewHolder viewHolder, int position, ImageView imageview)
	{
		// Validation uses the index into model.assets; the bundle below carries the pager
		// position.
		int assetIndex = toAssetIndex(viewHolder, position);
		if (hasValidImageGallery(viewHolder, assetIndex))
		{
			// Launch the Gallery Activity looking at the selected Image.
			Intent galleryIntent = new Intent(getActivity(), FeedGalleryDoverActivity.class);
			Bundle b = new Bundle();
			b.putInt("Position", position);
			// The gallery activity gets the row's raw JSON rather than the parsed model.
			b.putString("parceldata", viewHolder.origJson);
			b.putBoolean("isFeedGalleryContent", true);
	        galleryIntent.putExtras(b);
			startActivity(galleryIntent);
		}
		else
		{
			Logger.e(mLogTag, "Error - Invalid info for image gallery.");
		}
	}

	// Validate the current holder, as well as the image to make sure it's got the good stuff
	public boolean hasValidImageGallery(ViewHolder viewHolder, int position)
	{
		// position must be a valid index of model.assets; only nullness and a zero length are
		// checked.
		return viewHolder.model != null
			&& viewHolder.galleryPager != null
			&& viewHolder.model.assets != null
			&& viewHolder.model.assets.length != 0
			&& viewHolder.model.assets[position] != null;
	}

	/**
	 * Gallery Pager Adapter
	 */
	private class GalleryPagerAdapter extends PagerAdapter {
		/**
		 * Holds the filtered assets, so page i shows imageInfos[i], not model.assets[i].
		 */
		private ImageInfo[] imageInfos;
		private ViewHolder viewHolder;

		public GalleryPagerAdapter(ImageInfo[] imageInfos, ViewHolder viewHolder) {
			this.imageInfos = imageInfos;
			this.viewHolder = viewHolder;
		}

		@Override
		public int getCount() {
			return imageInfos != null ? imageInfos.length : 0;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, final int position) {
			// Each page is a new FeedImageView added straight to the pager and returned as the
			// page key, which is what isViewFromObject and destroyItem rely on.
			final FeedImageView feedImageView = getImageDataFromServer(imageInfos[position]);
			feedImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					onGalleryItemClick(viewHolder, position, feedImageView);
				}
			});
			((ViewPager) collection).addView(feedImageView);
			return feedImageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}

	/**
	 * Picks the Dover layouts for gallery and content blocks and takes over Twitter and Instagram
	 * header, time stamp and source icon binding, deferring to JsonCursorAdapter for everything
	 * else.
	 */
	protected class TeamInfoJsonCursorAdapter extends JsonCursorAdapter
	{
		public TeamInfoJsonCursorAdapter(Context context, Cursor c, int flags)
		{
			super(context, c, flags);
		}

		@Override
		public void bindView(View view, Context ctx, Cursor cursor)
		{
			super.bindView(view, ctx, cursor);
			// Runs after the inherited binding for every row; layouts without a galleryPager view
			// return early inside bindGalleryPagers.
			bindGalleryPagers(view, getViewHolder(view));
		}

		// Identify which layouts are used for each model definition type
		@Override
		protected int getLayoutForModel(ModelType modelType, Cursor cursor)
		{
			return (modelType == ModelType.Gallery) ? R.layout.feed_json_block_gallery_dover
				: (modelType == ModelType.ContentBlock) ? R.layout.feed_json_block_standard_twitter_instagram
				: super.getLayoutForModel(modelType, cursor);
		}

		@Override
		protected void hideTwitterInstaBlock(View view)
		{
			View twitterInstgramLayout = view.findViewById(R.id.twitterInstgramLayout);
			if (twitterInstgramLayout != null)
			{
				twitterInstgramLayout.setVisibility(View.GONE);
			}
		}

		@Override
		protected boolean bindModelDefinitionSpecificFields(View view, ViewHolder holder, boolean isEvenRow, int position)
		{
			boolean processed = false;
			// Gallery rows report themselves processed, so the inherited model-specific binding is
			// not run for them.
			if (holder.modelType == ModelType.Gallery)
			{
				bindGalleryPagers(view, holder);
				processed = true;
			}
			else
			{
				processed = super.bindModelDefinitionSpecificFields(view, holder, isEvenRow, position);
			}
			return processed;
		}

		@Override
		protected boolean bindTweetData(View view, ViewHolder holder)
		{
			// Handles only rows whose model reports Twitter and whose layout has the social
			// section; the model must be non-null. This branch returns false even when it shows
			// the block; other rows return the inherited result.
			View twitterInstgramLayout = view.findViewById(R.id.twitterInstgramLayout);
			boolean bind = false;

			if (twitterInstgramLayout != null && holder.model.isSourceTwitter())
			{
				// Any one of name, profile image URL or handle is enough to show the block.
				if (TextUtils.isEmpty(holder.model.sourceName) && TextUtils.isEmpty(holder.model.profileImageURL) && TextUtils.isEmpty(holder.model.sourceHandle))
				{
					twitterInstgramLayout.setVisibility(View.GONE);
				}
				else
				{
					twitterInstgramLayout.setVisibility(View.VISIBLE);
					NetworkImageView mainImage = (NetworkImageView) view.findViewById(R.id.socialImage);
					TextView mainTitle = (TextView) view.findViewById(R.id.socialHeading);
					TextView subTitle = (TextView) view.findViewById(R.id.socialText);
					ImageView twitterInstagramImage = (ImageView) view.findViewById(R.id.socialIcon);

					View name = view.findViewById(R.id.name);
					if (name != null)
					{
						name.setVisibility(View.GONE);
					}
					twitterInstagramImage.setVisibility(View.VISIBLE);

					if (mainTitle != null && !TextUtils.isEmpty(holder.model.sourceName))
					{
						mainTitle.setVisibility(View.VISIBLE);
						mainTitle.setText(holder.model.sourceName);
					}
					else
					{
						mainTitle.setVisibility(View.GONE);
					}

					if (subTitle != null && !TextUtils.isEmpty(holder.model.sourceHandle))
					{
						subTitle.setVisibility(View.VISIBLE);
						// The handle gets exactly one leading @: "race" becomes "@race" and
						// "@race" stays as is.
						subTitle.setText(holder.model.sourceHandle.startsWith("@")?holder.model.sourceHandle:"@" + holder.model.sourceHandle);
					}
					else
					{
						subTitle.setVisibility(View.GONE);
					}

					try
					{
						// An empty profile URL is swapped for the fixed string shown, and
						// profile_default_thumb is passed for both drawable arguments. Exceptions
						// from the load are printed and the row stays bound.
						String collectionURL = TextUtils.isEmpty(holder.model.profileImageURL) ? "http://asdfdaksjfdsf" : holder.model.profileImageURL;
						ImageManager.Instance.setNetworkViewImage(collectionURL, mainImage, R.drawable.profile_default_thumb, R.drawable.profile_default_thumb);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			else
			{
				// All else, super it up...
				bind = super.bindTweetData(view, holder);
			}
			return bind;
		}

		@Override
		protected String getRequiredTimeStamp(ViewHolder holder)
		{
			// Twitter rows format startDate, which must be non-null, with the Twitter date helper
			// and upper-case the result.
			return (holder.getSourceType() == SocialManager.SourceType.Twitter) ? DateTimeHelper.getTwitterDate(holder.model.startDate.getTime()).toUpperCase() : super.getRequiredTimeStamp(holder);
		}

		@Override
		protected boolean bindInstagramData(View view, ViewHolder holder)
		{
			View twitterInstgramLayout = view.findViewById(R.id.twitterInstgramLayout);
			boolean bind = false;

			if (twitterInstgramLayout != null && holder.model.isSourceInstagram())
			{
				// The handle is not checked here: the block shows when either the name or the
				// profile image URL is present.
				if (TextUtils.isEmpty(holder.model.sourceName) && TextUtils.isEmpty(holder.model.profileImageURL))
				{
					twitterInstgramLayout.setVisibility(View.GONE);
				}
				else
				{
					twitterInstgramLayout.setVisibility(View.VISIBLE);
					NetworkImageView mainImage = (NetworkImageView) view.findViewById(R.id.socialImage);
					TextView mainTitle = (TextView) view.findViewById(R.id.socialHeading);
					TextView subTitle = (TextView) view.findViewById(R.id.socialText);
					ImageView twitterInstagramImage = (ImageView) view.findViewById(R.id.socialIcon);

					View name = view.findViewById(R.id.name);
					if (name != null)
					{
						name.setVisibility(View.GONE);
					}
					// Instagram rows always hide the icon and the subtitle, so the handle is never
					// shown.
					twitterInstagramImage.setVisibility(View.GONE);

					if (mainTitle != null && !TextUtils.isEmpty(holder.model.sourceName))
					{
						mainTitle.setText(holder.model.sourceName);
						mainTitle.setVisibility(View.VISIBLE);
					}
					else
					{
						mainTitle.setVisibility(View.GONE);
					}

					subTitle.setVisibility(View.GONE);

					try
					{
						String collectionURL = TextUtils.isEmpty(holder.model.profileImageURL) ? "http://asdfdaksjfdsf" : holder.model.profileImageURL;
						ImageManager.Instance.setNetworkViewImage(collectionURL, mainImage, R.drawable.profile_default_thumb, R.drawable.profile_default_thumb);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}

				}
			}
			else
			{
				// As with Twitter, this branch returns false and only other rows take the
				// inherited result.
				bind = super.bindInstagramData(view, holder);
			}
			return bind;
		}

		@Override
		protected boolean bindSourceIcon(View rowView, ViewHolder holder)
		{
			boolean bound = true;
			SocialManager.SourceType sourceType = holder.getSourceType();
			ImageView ivSource = (ImageView) rowView.findViewById(R.id.ivSource);
			// Twitter rows always hide the source icon, whatever shouldHideTimestamp returns.
			boolean hideTimestamp = holder.model == null || sourceType == SocialManager.SourceType.Unknown || holder.model.shouldHideTimestamp();
			//Regardless always hide twitter
			if(holder.model != null && holder.model.isSourceTwitter())
			{
				hideTimestamp = true;
			}
			if (ivSource != null)
			{
				// Returns true only when ivSource exists and is shown; a missing view or a hidden
				// icon both give false.
				ivSource.setVisibility(hideTimestamp ? View.GONE : View.VISIBLE);
				if (hideTimestamp)
				{
					bound = false;
				}
				else
				{
					// Facebook rows get the Facebook icon; Instagram's icon is also the fallback
					// for any other source.
					int resID = holder.model.isSourceFacebook() ? R.drawable.ic_feed_facebook : holder.model.isSourceTwitter() ? R.drawable.ic_feed_twitter : R.drawable.ic_feed_instagram;
					ivSource.setImageResource(resID);
				}
			}
			else
			{
				bound = false;
			}
			return bound;
		}
	}

	@Override
	protected DoverFeedBlockData createModelFromJson(ModelType modelType, FeedManager.FeedGroupType groupType, String jsonString) throws JsonSyntaxException
	{
		// modelType and groupType are ignored: every row is parsed into DoverFeedBlockData with a
		// new Gson, and malformed JSON raises JsonSyntaxException to the caller.
		Gson gson = new Gson();
		return gson.fromJson(jsonString, DoverFeedBlockData.class);
	}
}
