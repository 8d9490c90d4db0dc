/*
 * Shows one fashion designer's detail screen and lets the user add the show to a calendar or to
 * "my shows". The designer comes from the fragment arguments, either as a parcel or as an id that
 * onCreateView resolves through the content provider in getObjectFromDB. displayObject then fills
 * two copies of the title block (one in the layout, one in a grid header view), sets up the
 * gallery and about tabs, the main image or image pager, and the photo grid. mAddToMyShowsStatus
 * is shared by displayObject, addToMyShows and onCreateOptionsMenu; each of the first two ends
 * with invalidateOptionsMenu, so the menu is rebuilt to match the new status.
 */
package com.melvoto.android.core.fragment.fashion;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.sal.ImageInfo;
import com.symenix.android.base.util.Logger;
import com.google.gson.GsonBuilder;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.ErrorDialog;
import com.melvoto.android.core.activity.fashion.CollectionGalleryActivity;
import com.melvoto.android.core.activity.fashion.GalleryDesignerActivity;
import com.melvoto.android.core.adapter.fashion.HighlightPagerAdapter;
import com.melvoto.android.core.adapter.fashion.PhotoGridAdapter;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.LoginState;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.RunOnce;
import com.melvoto.android.core.bll.UserManager;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.provider.TeamAppProvider;
import com.melvoto.android.core.sal.feed.fashion.Designer;
import com.melvoto.android.core.sal.feed.fashion.Venue;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Fields hold the current designer and the views and galleries built by displayObject, so later
 * click handlers and menu callbacks can reach them.
 */
public class DesignerFragment extends Fragment {
	/**
	 * Set in onCreate from the "parceldata" argument or in onCreateView from the database; while
	 * null, no content is displayed and the calendar menu item is removed.
	 */
	private Designer mDesigner;
	private HighlightPagerAdapter highlightsAdapter;
	private ViewPager vpModelPager, vpModelPagerHeader;
	/**
	 * mObjectID is the designer id used for the database lookup; it stays 0 when the arguments
	 * hold neither key.
	 */
	int mObjectID, lastImagePosition;
	/**
	 * The first three arrays are the photo-grid galleries; galleryViewPager holds the detail
	 * images for the main image area.
	 */
	private ImageInfo[] galleryImages, galleryImages2, galleryImages3, galleryViewPager;
	protected ImageView[] imageViews;
	PhotoGridAdapter photoGridAdapter;
	/**
	 * Set by displayObject when the grid got an adapter; the gallery tab reads it to decide
	 * whether the header information panel may be hidden.
	 */
	boolean ifHaveImages = false;
	/**
	 * -1 means unknown and hides both add and remove items, 0 means not in my shows (add shown), 1
	 * means added (remove shown).
	 */
	private int mAddToMyShowsStatus = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// "parceldata" takes priority over "data". Any exception, such as a failed cast or a null
		// parcel making getId throw, is only logged, so mDesigner or mObjectID may stay unset.
		Bundle b = getArguments();
		if (b != null) {
			try {
				if (b.containsKey("parceldata")) {
					mDesigner = (Designer) b.getParcelable("parceldata");
					mObjectID = mDesigner.getId();
				}
				else if (b.containsKey("data"))
					mObjectID = b.getInt("data");
			} catch (Exception	e) {
				Logger.e("Error obtaining designer object from the parcel.");
			}
		}

		// Without this call onCreateOptionsMenu would not be invoked for this fragment.
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		// Reset on every view creation so the menu hides both my-shows items until displayObject
		// has looked up the real status.
		mAddToMyShowsStatus = -1;

		View rootView = mInflater.inflate(R.layout.fragment_fashion2, container, false);

		// Falls back to the database by id; if that finds nothing, the inflated layout is returned
		// without any content filled in.
		if (mDesigner == null)
			mDesigner = getObjectFromDB(mObjectID);

		if (mDesigner != null)
			displayObject(rootView, mDesigner);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.designer_menu, menu);

		// Example: status 0 removes only designer_Remove, leaving "add"; status 1 removes only
		// designer_add.
		if (mAddToMyShowsStatus == -1) {
			menu.removeItem(R.id.designer_Remove);
			menu.removeItem(R.id.designer_add);
		} else if (mAddToMyShowsStatus == 0) {
			menu.removeItem(R.id.designer_Remove);
		} else {
			menu.removeItem(R.id.designer_add);
		}

		// The calendar item needs both a start and an end time, even though addToCalendar itself
		// accepts either being null.
		if (mDesigner == null || mDesigner.getEventStarttime() == null || mDesigner.getEventEndtime() == null) {
			menu.removeItem(R.id.designer_calendar);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.designer_calendar) {
			addToCalendar();
		}else if (item.getItemId() == R.id.designer_add) {
			addToMyShows(true);
		}else if (item.getItemId() == R.id.designer_Remove) {
			addToMyShows(false);
		}

		// The superclass result is returned even for the items handled here.
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Records the tapped position and opens the designer gallery with that position and the whole
	 * designer parcel, logging a thumbnail analytics event when analytics is enabled.
	 */
	public void startViewPagerWithImages(int pos) {
		lastImagePosition = pos;

		Intent i = new Intent(getActivity(), GalleryDesignerActivity.class);
		i.putExtra("Position", pos);
		i.putExtra("parceldata", mDesigner);
		startActivity(i);
		if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
			AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_GALLERY_THUMB);
		}
	}

	private void displayObject(final View rootView, final Designer designer) {



		// An empty venue list or the value "OTHER" switches to the free-text other venue.
		String venue = Venue.getCSV(designer.getVenue());
		final String atString = getActivity().getResources().getString(R.string.at);
		if (TextUtils.isEmpty(venue) || venue.equals("OTHER"))
			venue = designer.getOtherVenue();
		// Joins catwalk and venue with ", " only when both are present. Example: catwalk "Studio
		// A", venue "Hall 1" gives "Studio A, Hall 1"; an empty catwalk gives just "Hall 1"; both
		// empty gives "".
		final String VenueFinal = String.format("%s%s%s", (TextUtils.isEmpty(designer.getCatWalk()) ? "" : designer.getCatWalk()), (
				!TextUtils.isEmpty(designer.getCatWalk()) && !TextUtils.isEmpty(venue) ? ", " : ""), (TextUtils.isEmpty(venue) ? "" : venue));

		// get reference to the header information container
		final ScrollView llHeaderInformation = (ScrollView) rootView.findViewById(R.id.llHeaderInformation);
		final LinearLayout llshareAbout = (LinearLayout) rootView.findViewById(R.id.llshareAbout);
		// Both panels start hidden; the about tabs show the share row, and the no-images case
		// shows the information panel.
		llshareAbout.setVisibility(View.GONE);
		llHeaderInformation.setVisibility(View.GONE);


		// get reference to the gridview
		final GridViewWithHeaderAndFooter gvDesignerPhotos = (GridViewWithHeaderAndFooter) rootView
				.findViewById(R.id.gvDesignerPhotos);

		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		// The header is inflated without a parent and added to the grid, so it scrolls with the
		// photos; its title, time, tabs and image mirror the ones in rootView and are set in
		// parallel below.
		View headerView = mInflater.inflate(R.layout.fragment_fashion_header, null);
		// add header to gridview
		gvDesignerPhotos.addHeaderView(headerView);

		vpModelPagerHeader = (ViewPager) headerView.findViewById(R.id.vpModelPager);
		final NetworkImageView netImageViewHeader = (NetworkImageView) headerView.findViewById(R.id.imgImage);

		final TextView tvGalleryHeader = (TextView) headerView.findViewById(R.id.tvGallery);
		final TextView tvAboutHeader = (TextView) headerView.findViewById(R.id.tvAbout);
        final TextView tvTitleHeader = (TextView) headerView.findViewById(R.id.tvDesignerName);
        WidgetHelper.setSafeText(tvTitleHeader, designer.getTitle());
        final TextView tvSubTitleHeader = (TextView) headerView.findViewById(R.id.subtitle);
        WidgetHelper.setSafeText(tvSubTitleHeader, VenueFinal);
        final TextView timeHeader = (TextView) headerView.findViewById(R.id.time);
		final TextView tvTitleNY = (TextView) headerView.findViewById(R.id.tvTitleNY);

		final TextView tvSponsoredByHeader = (TextView) headerView.findViewById(R.id.tvSponsoredBy);

		galleryImages = designer.getGallery1();
		galleryImages2 = designer.getGallery2();
		galleryImages3 = designer.getGallery3();
		galleryViewPager = designer.getGalleryDetail();

		// Counts non-empty galleries; the past-collections footer is only added when there are at
		// least two.
		int numberOfGallery = 0;
		if (galleryImages3 != null && galleryImages3.length > 0)
			numberOfGallery++;
		if (galleryImages2 != null && galleryImages2.length > 0)
			numberOfGallery++;
		if (galleryImages != null && galleryImages.length > 0)
			numberOfGallery++;

		Log.i("dbgTag", "number of im "+numberOfGallery);

		if (numberOfGallery > 1) {
			// The footer opens the collection gallery with the whole designer and records a
			// past-collections event carrying the title when it is non-empty.
			View footerView = mInflater.inflate(R.layout.fragment_fashion_footer, null);
			gvDesignerPhotos.addFooterView(footerView);

			LinearLayout llCollections = (LinearLayout) footerView.findViewById(R.id.llCollections);

			llCollections.setVisibility(View.VISIBLE);
			llCollections.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(getActivity(), CollectionGalleryActivity.class);
					i.putExtra("parceldata", designer);
					startActivity(i);
					if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
						Map<AnalyticsEventProperty, String> map = new HashMap<AnalyticsEventProperty, String>();
						if (designer != null && !TextUtils.isEmpty(designer.getTitle())) {
							map.put(AnalyticsEventProperty.itemName, designer.getTitle());
						}
						AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_PAST_COLLECTIONS, map);
					}
				}
			});
		}

		vpModelPager = (ViewPager) rootView.findViewById(R.id.vpModelPager);
		final TextView tvSponsoredBy = (TextView) rootView.findViewById(R.id.tvSponsoredBy);
		final TextView time = (TextView) rootView.findViewById(R.id.time);
		final TextView tvGallery = (TextView) rootView.findViewById(R.id.tvGallery);
		final TextView tvAbout = (TextView) rootView.findViewById(R.id.tvAbout);
        final TextView tvDesignerDescription = (TextView) rootView.findViewById(R.id.tvDescription);
		final NetworkImageView netImageView = (NetworkImageView) rootView.findViewById(R.id.imgImage);

		tvDesignerDescription.setVisibility(View.GONE);
		gvDesignerPhotos.setVisibility(View.VISIBLE);

        // set the color of the gallery/about tabs
		tvGallery.setTextColor(getResources().getColor(R.color.designer_fragment_gallery_button_tab));
		tvAbout.setTextColor(getResources().getColor(R.color.designer_fragment_about_button_tab));
		tvGalleryHeader.setTextColor(getResources().getColor(R.color.designer_fragment_gallery_button_tab));
		tvAboutHeader.setTextColor(getResources().getColor(R.color.designer_fragment_about_button_tab));

        // designer's name and venue
        final TextView tvTitle = (TextView) rootView.findViewById(R.id.tvDesignerName);
        WidgetHelper.setSafeText(tvTitle, designer.getTitle());
        final TextView tvSubtitle = (TextView) rootView.findViewById(R.id.subtitle);
        WidgetHelper.setSafeText(tvSubtitle, VenueFinal);
        // Suffix appended to both time formats below.
        String EdtTime = getResources().getString(R.string.edt);
		final String FromNYFW;

		String timestamp = null;
		// With both times the text is "<date> <at> <start> - <end> <suffix>"; with only a start it
		// is "<date> <at> <start> <suffix>". A missing start leaves timestamp null, which hides
		// both time views, even if an end time exists.
		if (designer.getEventStarttime() != null && designer.getEventEndtime() != null)
			timestamp = String.format("%1$s %2$s %3$s - %4$s %5$s", DateTimeHelper.getShortDateTimeString(designer.getEventStarttime()), atString, DateTimeHelper.getServerModifiedTimesNYFW(designer.getEventStarttime()), DateTimeHelper.getServerModifiedTimesNYFW(designer.getEventEndtime()), EdtTime);
		else if (designer.getEventStarttime() != null)
			timestamp = String.format("%1$s %2$s %3$s %4$s", DateTimeHelper.getShortDateTimeString(designer.getEventStarttime()), atString, DateTimeHelper.getServerModifiedTimesNYFW(designer.getEventStarttime()), EdtTime);

		FromNYFW = getResources().getString(R.string.from_nyfw);

		// Shares the description as plain text with the string from_nyfw as subject, through the
		// system chooser.
		llshareAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, designer.getDescription());
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, FromNYFW);
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
			}
		});

		if (timestamp != null) {
			time.setVisibility(View.VISIBLE);
			timeHeader.setVisibility(View.VISIBLE);
			time.setText(timestamp);
			timeHeader.setText(timestamp);
		} else {
			time.setVisibility(View.GONE);
			timeHeader.setVisibility(View.GONE);
		}

		// A null description is shown as empty text so the view never keeps stale content.
		if (designer.getDescription() != null)
			tvDesignerDescription.setText(designer.getDescription());
		else
			tvDesignerDescription.setText("");

		// Sponsor lines in both copies are shown only for a non-null, non-empty sponsor.
		if (designer.getSponsor() != null && !designer.getSponsor().equals("")) {
			tvSponsoredByHeader.setVisibility(View.VISIBLE);
			tvSponsoredBy.setVisibility(View.VISIBLE);
			WidgetHelper.setSafeText(tvSponsoredBy, designer.getSponsor());
			WidgetHelper.setSafeText(tvSponsoredByHeader, designer.getSponsor());
		} else {
			tvSponsoredByHeader.setVisibility(View.GONE);
			tvSponsoredBy.setVisibility(View.GONE);
		}

		// Switches the layout to the gallery: hides the share row and description and shows the
		// grid. The header information panel is hidden only when the grid has images, because
		// otherwise that panel is the only content shown.
		tvGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				llshareAbout.setVisibility(View.GONE);
				tvAbout.setTextColor(getResources().getColor(R.color.designer_fragment_about_button_tab));
				tvAboutHeader.setTextColor(getResources().getColor(R.color.designer_fragment_about_button_tab));
				tvGallery.setTextColor(getResources().getColor(R.color.designer_fragment_gallery_button_tab));
				if (ifHaveImages) {
					llHeaderInformation.setVisibility(View.GONE);
					tvGalleryHeader.setTextColor(getResources().getColor(R.color.designer_fragment_gallery_button_tab));
				}
				gvDesignerPhotos.setVisibility(View.VISIBLE);
				tvDesignerDescription.setVisibility(View.GONE);

				if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
					AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_GALLERY);
				}
			}
		});

		// Shows the description instead of the grid; the share row appears only when there is a
		// non-empty description to share.
		tvAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (designer.getDescription() != null && !designer.getDescription().equals(""))
					llshareAbout.setVisibility(View.VISIBLE);

				tvAbout.setTextColor(getResources().getColor(R.color.black));
				tvGallery.setTextColor(getResources().getColor(R.color.grey));
				gvDesignerPhotos.setVisibility(View.GONE);
				tvDesignerDescription.setVisibility(View.VISIBLE);

				if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
					AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_ABOUT);
				}
			}
		});

		// Header copy of the gallery tab; unlike the layout tab it hides the information panel
		// regardless of images and records no analytics.
		tvGalleryHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				llshareAbout.setVisibility(View.GONE);
				tvAboutHeader.setTextColor(getResources().getColor(R.color.designer_fragment_about_button_tab));
				tvGalleryHeader.setTextColor(getResources().getColor(R.color.designer_fragment_gallery_button_tab));
				llHeaderInformation.setVisibility(View.GONE);
				gvDesignerPhotos.setVisibility(View.VISIBLE);
				tvDesignerDescription.setVisibility(View.GONE);
			}
		});

		// Header copy of the about tab; it also shows the information panel and recolors both tab
		// pairs, with no analytics event.
		tvAboutHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (designer.getDescription() != null && !designer.getDescription().equals(""))
					llshareAbout.setVisibility(View.VISIBLE);

				tvAbout.setTextColor(getResources().getColor(R.color.designer_fragment_gallery_button_tab));
				tvGallery.setTextColor(getResources().getColor(R.color.designer_fragment_about_button_tab));
				llHeaderInformation.setVisibility(View.VISIBLE);
				tvAboutHeader.setTextColor(getResources().getColor(R.color.designer_fragment_gallery_button_tab));
				tvGalleryHeader.setTextColor(getResources().getColor(R.color.designer_fragment_about_button_tab));
				gvDesignerPhotos.setVisibility(View.GONE);
				tvDesignerDescription.setVisibility(View.VISIBLE);

			}
		});

		// All four image views start hidden; exactly one of the branches below shows either the
		// two pagers or the two single images.
		netImageView.setVisibility(View.GONE);
		netImageViewHeader.setVisibility(View.GONE);
		vpModelPager.setVisibility(View.GONE);
		vpModelPagerHeader.setVisibility(View.GONE);



		// Setup the main image
		/*
      Check if a viewpager gallery exists. If it does set the viewpager adapter, otherwise, check for a single
      gallery detail if that doesnt exist, show the display image file
		 */
		if (galleryViewPager != null && galleryViewPager.length >= 2) {
			// Two or more detail images share one HighlightPagerAdapter between the layout pager
			// and the header pager.
			vpModelPagerHeader.setVisibility(View.VISIBLE);
			netImageViewHeader.setVisibility(View.GONE);
			vpModelPager.setVisibility(View.VISIBLE);
			netImageView.setVisibility(View.GONE);
			highlightsAdapter = new HighlightPagerAdapter(getActivity(), galleryViewPager, AnalyticsEvent.VIEW_DESIGNER_DETAIL_IMAGE);
			vpModelPager.setAdapter(highlightsAdapter);
			vpModelPagerHeader.setAdapter(highlightsAdapter);
		} else if (galleryViewPager != null && galleryViewPager.length > 0) {
			imageViews = new ImageView[0];
			vpModelPagerHeader.setVisibility(View.GONE);
			netImageViewHeader.setVisibility(View.VISIBLE);
			vpModelPager.setVisibility(View.GONE);
			netImageView.setVisibility(View.VISIBLE);

			ImageInfo photoDisplay = galleryViewPager[0];
			String imagePath = photoDisplay.getPath();
			String imgUrl = imagePath;

			if (netImageView != null) {
				try {
					// Asks for a density-specific URL; on IOException the raw path is kept.
					imgUrl = ImageManager.Instance.getDensitySpecUrl(imagePath);
				} catch (IOException e) {
					// Failed to find the right image name
				}
				try {
					// Constructed only to check the URL parses; an unparseable one is replaced
					// with a fixed fallback string, and both default and error images are
					// ic_default_chef.
					new URL(imgUrl);
				} catch (MalformedURLException e) {
					imgUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
				}
				ImageManager.Instance.setNetworkViewImage(imgUrl, netImageView, R.drawable.ic_default_chef, R.drawable.ic_default_chef);
			}
			// Reuses imgUrl as already resolved for netImageView, so the header shows the same
			// image.
			if (netImageViewHeader != null) {
				try {
					new URL(imgUrl);
				} catch (MalformedURLException e) {
					imgUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
				}
				ImageManager.Instance.setNetworkViewImage(imgUrl, netImageViewHeader, R.drawable.ic_default_chef, R.drawable.ic_default_chef);
			}
		} else {
			// With no detail images the designer's display image file is used, resolved and
			// checked the same way as the single-image case.
			String imagePath = designer.getDisplayImageFile();
			String imgUrl = imagePath;
			try {
				imgUrl = ImageManager.Instance.getDensitySpecUrl(imagePath);
			} catch (IOException e) {	}
			if (designer != null) {
				vpModelPagerHeader.setVisibility(View.GONE);
				netImageViewHeader.setVisibility(View.VISIBLE);
				vpModelPager.setVisibility(View.GONE);
				netImageView.setVisibility(View.VISIBLE);
				if (netImageView != null) {
					try {
						new URL(imgUrl);
					} catch (MalformedURLException e) {
						imgUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
					}
					ImageManager.Instance.setNetworkViewImage(imgUrl, netImageView, R.drawable.ic_default_chef, R.drawable.ic_default_chef);
				}
				if (netImageViewHeader != null) {
					try {
						new URL(imgUrl);
					} catch (MalformedURLException e) {
						imgUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
					}
					ImageManager.Instance.setNetworkViewImage(imgUrl, netImageViewHeader, R.drawable.ic_default_chef, R.drawable.ic_default_chef);
				}
			}
		}

		// The grid uses the first non-empty gallery in the order 3, 2, 1 and sets the matching
		// title. Example: with galleries 1 and 2 filled, gallery 2 is shown and the collections
		// footer is also added because the count is 2.
		if (galleryImages3 != null && galleryImages3.length > 0) {
			// set images to gridview
			ifHaveImages = true;
			gvDesignerPhotos.setVisibility(View.VISIBLE);
			llHeaderInformation.setVisibility(View.GONE);
			photoGridAdapter = new PhotoGridAdapter(getActivity(), galleryImages3);
			gvDesignerPhotos.setAdapter(photoGridAdapter);
			tvTitleNY.setText(getResources().getString(R.string.NYFWL_Gallery_3));

		} else if(galleryImages2 != null && galleryImages2.length > 0){
			ifHaveImages = true;
			gvDesignerPhotos.setVisibility(View.VISIBLE);
			llHeaderInformation.setVisibility(View.GONE);
			// set images to gridview
			photoGridAdapter = new PhotoGridAdapter(getActivity(), galleryImages2);
			gvDesignerPhotos.setAdapter(photoGridAdapter);
			tvTitleNY.setText(getResources().getString(R.string.NYFWL_SPRING_2015));
		}else if(galleryImages != null && galleryImages.length > 0){
			ifHaveImages = true;
			gvDesignerPhotos.setVisibility(View.VISIBLE);
			llHeaderInformation.setVisibility(View.GONE);
			// set images to gridview
			photoGridAdapter = new PhotoGridAdapter(getActivity(), galleryImages);
			gvDesignerPhotos.setAdapter(photoGridAdapter);
			tvTitleNY.setText(getResources().getString(R.string.NYFWL_FALL_2015));
		}else {
			// No gallery at all shows the information panel instead of the grid, and the gallery
			// tab will then leave that panel visible.
			ifHaveImages = false;
			llHeaderInformation.setVisibility(View.VISIBLE);
			gvDesignerPhotos.setVisibility(View.GONE);
		}

		// Any grid tap opens the full-screen gallery at the tapped position.
		gvDesignerPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				startViewPagerWithImages(pos);
			}

		});

		if (designer != null) {
			// The status is known only once the designer is available; invalidating the menu makes
			// onCreateOptionsMenu show the add or remove item. The isAdded check avoids calling
			// into a detached activity.
			mAddToMyShowsStatus = UserManager.Instance.isAddedToMyShows(designer.getId()) ? 1 : 0;
			if (isAdded())
				getActivity().invalidateOptionsMenu();
		}

		// Records the designer view, adding the title as item name only when it is non-empty.
		if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
			Map<AnalyticsEventProperty, String> map = new HashMap<AnalyticsEventProperty, String>();
			if (designer != null && !TextUtils.isEmpty(designer.getTitle())) {
				map.put(AnalyticsEventProperty.itemName, designer.getTitle());
			}
			AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_DESIGNER, map);
		}
	}

	/**
	 * Looks up a designer row by feed group type and feed item id. The first row's "json" column
	 * is parsed with Gson, then the two millisecond date columns override the start and end time
	 * when non-zero, so 0 means no date. Any failure, including a null cursor, is logged and
	 * yields null; the cursor is closed in finally.
	 */
	private Designer getObjectFromDB(final int designerID) {

		Uri uri = TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.Designer);
		ContentResolver cr = CoreApplication.getInstance().getApplicationContext().getContentResolver();
		String[] projection = new String[] { "_id", "json", "feed_item_date_1_ms", "feed_item_date_2_ms" };
		// Example: designer id 42 builds "group_type=<Designer value> AND feed_item_id=42".
		String selection = String.format("%s=%d AND %s=%d", "group_type", FeedManager.FeedGroupType.Designer.getValue(), "feed_item_id",
				designerID);
		Cursor cur = cr.query(uri, projection, selection, null, null);


		Designer designer = null;
		try {
			if (cur.moveToFirst()) {
				String json = cur.getString(cur.getColumnIndex("json"));
				designer = new GsonBuilder().create().fromJson(json, Designer.class);

				if (designer != null) {
					long print_time = cur.getLong(cur.getColumnIndex("feed_item_date_1_ms"));
					if (print_time != 0)
						designer.setEventStartTime(new Date(print_time));

					long print_time_end = cur.getLong(cur.getColumnIndex("feed_item_date_2_ms"));
					if (print_time_end != 0)
						designer.setEventEndTime(new Date(print_time_end));
				}
			}
		} catch (Exception exc) {
			Logger.logException(exc);
		} finally {
			if (cur != null)
				cur.close();
		}

		return designer;
	}

	/**
	 * Builds a calendar intent from the designer's times and title and starts it; nothing happens
	 * when mDesigner is null. Times are passed as epoch milliseconds, and each extra is added only
	 * when its value is present.
	 */
	private void addToCalendar() {
		if (mDesigner != null) {
			Date eventStart = mDesigner.getEventStarttime();
			Date eventEnd = mDesigner.getEventEndtime();
			String title = mDesigner.getTitle();
			String address = null;

			Intent intent;

			// CalendarContract exists from Ice Cream Sandwich onward; this branch inserts a new
			// event marked busy.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI).putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

				// The times are passed as stored, the same as in the older branch below.
				if (eventStart != null)
					intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventStart.getTime());
				if (eventEnd != null)
					intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventEnd.getTime());
				// The isAdded check guards getString, which needs an attached fragment.
				if (!TextUtils.isEmpty(title) && isAdded())
					intent.putExtra(CalendarContract.Events.TITLE, String.format(getString(R.string.add_to_calendar_title), title));
				if (!TextUtils.isEmpty(address))
					intent.putExtra(CalendarContract.Events.EVENT_LOCATION, address);
			} else {
				// Older releases use ACTION_EDIT with the event item MIME type and the plain
				// "beginTime", "endTime" and "title" extra keys.
				intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				if (eventStart != null)
					intent.putExtra("beginTime", eventStart.getTime());
				if (eventEnd != null)
					intent.putExtra("endTime", eventEnd.getTime());
				if (!TextUtils.isEmpty(title) && isAdded())
					intent.putExtra("title", String.format(getString(R.string.add_to_calendar_title), title));
			}

			// The analytics event is recorded before the launch, so it is counted even if no
			// calendar app can handle the intent.
			if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
				AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_ADD_TO_CALENDAR);

			// With no app able to take the intent, a short toast is shown instead, only while the
			// fragment is attached.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				if (isAdded())
					Toast.makeText(getActivity(), R.string.add_to_calendar_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Adds or removes the designer from my shows and updates mAddToMyShowsStatus only when
	 * UserManager reports success; a failed call leaves the status as it was. A designer id of 0
	 * is treated as invalid and only logged.
	 */
	private void addToMyShows(boolean add) {
		if (mDesigner != null && mDesigner.getId() != 0) {
			if (add) {
				if (UserManager.Instance.addToMyShows(mDesigner.getId())) {
					mAddToMyShowsStatus = 1;
					// If we aren't logged in, prompt the user to login
					if (AuthManager.Instance.getLoginState() == LoginState.Anonymous && !RunOnce.MyShowLoginPrompt.hasRun()) {
						ErrorDialog errorDlg = new ErrorDialog(getActivity(), new ErrorDialog.ErrorDialogListener() {
							@Override public void onDismissed(final  ErrorDialog.ErrorDialogButton buttonClicked) {
								RunOnce.MyShowLoginPrompt.setHasRun();
								// Only the positive button starts login; the other button just
								// records that the prompt ran.
								if (buttonClicked == ErrorDialog.ErrorDialogButton.Positive) {
									// Go to login
									Intent nextIntent = new Intent("android.intent.action.VIEW");
									// Deep link "<app scheme>://myshows", flagged to reuse an
									// existing instance at the top instead of stacking a new one.
									nextIntent.setData(Uri.parse(String.format("%s://myshows", CoreApplication.getInstance().getAppScheme())));
									nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									nextIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									// The login request travels as a local broadcast, carrying the
									// deep link under "nextintent".
									Intent authIntent = new Intent(AuthManager.ACTION_FORCE_AUTH);
									authIntent.putExtra("nextintent", nextIntent);
									CoreApplication.getInstance().localBroadcast(authIntent);
								}
							}
						});
						errorDlg.setValues(getString(R.string.my_shows_login_prompt_title), getString(R.string.my_shows_login_prompt_text),
				  getString(R.string.my_shows_login_prompt_ok_button_text), getString(R.string.my_shows_login_prompt_cancel_button_text));
						errorDlg.show();
					}
				}
			} else {

				if (UserManager.Instance.removeFromMyShows(mDesigner.getId()))
					mAddToMyShowsStatus = 0;
			}
			// The menu is rebuilt even when the call failed, keeping it consistent with the
			// unchanged status.
			if (isAdded())
				getActivity().invalidateOptionsMenu();
		} else {
			Logger.e("Error - Invalid designer object.");
		}
	}

}
