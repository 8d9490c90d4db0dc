/*
 * Shows one of a designer's photo galleries full screen in a ViewPager, starting at the page given
 * in EXTRA_POSITION. onCreate reads the parcelled Designer and an optional "type" extra naming
 * gallery1, gallery2 or gallery3, picks which ImageInfo array to show, and hands it with the
 * gallery's display name to a PhotoPagerAdapter; that name also becomes the action bar title. The
 * adapter inflates one page per photo, loads the image through ImageManager, shows an "n of total"
 * counter, and lets the user toggle a caption and credit panel or share the displayed bitmap after
 * saving it as a PNG in the public Downloads folder. View, share and info-toggle analytics events
 * are recorded only when the AnalyticsSupported config value is true.
 */
package com.melvoto.android.core.activity.fashion;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.sal.ImageInfo;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.BaseActivity;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.config.ServerConfig;
import com.melvoto.android.core.sal.feed.fashion.Designer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GalleryDesignerActivity extends BaseActivity {

	/**
	 * Intent extra key holding the zero-based page to open first.
	 */
	public static final String EXTRA_POSITION = "Position";
	private static final String STATE_POSITION = "STATE_POSITION";

	PhotoPagerAdapter pageAdapter;
	ViewPager pager;

	int mObjectID;
	/**
	 * Requested gallery name from the "type" extra; null means no particular gallery was asked
	 * for.
	 */
	String Type;
	private Designer designer;

	/**
	 * Photos of gallery 1; galleryImages2 and galleryImages3 hold galleries 2 and 3.
	 */
	private ImageInfo[] galleryImages;
	private ImageInfo[] galleryImages2;
	private ImageInfo[] galleryImages3;
	/**
	 * Freshly constructed ImageInfo whose caption and credit become the adapter's default caption
	 * and credit.
	 */
	private ImageInfo imageInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_photo_viewpager);
		Bundle b = getIntent().getExtras();
		// Without extras, or without the position key, the pager opens on the first page.
		int pagerPosition = b != null ? b.getInt(EXTRA_POSITION, 0) : 0;
		Type = b != null ? b.getString("type") : null;
		if (b != null) {
			try {
				designer = (Designer) b.getParcelable("parceldata");
			} catch (Exception e) {
                Logger.e("Error obtaining event object from the parcel.");
            }
		}
		imageInfo = new ImageInfo();

		String imagCaption = "";
		String imagCredit = "";

		// Null caption or credit getters leave the empty-string defaults in place.
		if (imageInfo.getCaption() != null) {
			imagCaption = imageInfo.getCaption();
		}
		if (imageInfo.getCredit() != null) {
			imagCredit = imageInfo.getCredit();
		}

		String gallery1Name = getResources().getString(R.string.gallery1);
		String gallery2Name = getResources().getString(R.string.gallery2);
		String gallery3Name = getResources().getString(R.string.gallery3);

		if (designer != null) {
			// With no requested type, only the first non-empty gallery in the order 3, 2, 1 is
			// stored and the other arrays stay null.
			if (Type == null) {
				try {
					if (designer.getGallery3() != null && designer.getGallery3().length > 0) {
						galleryImages3 = designer.getGallery3();
					} else if (designer.getGallery2() != null && designer.getGallery2().length > 0) {
						galleryImages2 = designer.getGallery2();
					} else if (designer.getGallery1() != null && designer.getGallery1().length > 0) {
						galleryImages = designer.getGallery1();
					}
				} catch (Exception e) {
                    Logger.e("Error setting up the gallery");
                }
			} else { // a specific gallery type was requested
				// With a requested type all three galleries are stored, so the selection chain
				// below can match the named one.
				try {
                    Log.i("gallerytag", "going inside not null ");
					galleryImages3 = designer.getGallery3();
					galleryImages2 = designer.getGallery2();
					galleryImages = designer.getGallery1();
				} catch (Exception e) {
                    Logger.e("Error setting up the gallery");
                }
			}
		}

		// The first three branches honour the requested type when that gallery has photos; the
		// last three fall back to the first non-empty gallery in the order 3, 2, 1. For example,
		// type "gallery2" with gallery 2 empty and gallery 3 holding five photos shows gallery 3.
		// With every gallery empty no adapter is set and the title is left unchanged.
		if (galleryImages3 != null && galleryImages3.length > 0 && Type != null && Type.equals("gallery3")) {
			pager = (ViewPager) findViewById(R.id.pager);
			pageAdapter = new PhotoPagerAdapter(galleryImages3, imagCaption, imagCredit, gallery3Name);
			pager.setAdapter(pageAdapter);
			pager.setCurrentItem(pagerPosition);
			getSupportActionBar().setTitle(gallery3Name);
		} else if (galleryImages2 != null && galleryImages2.length > 0 && Type != null && Type.equals("gallery2")) {
			pager = (ViewPager) findViewById(R.id.pager);
			pageAdapter = new PhotoPagerAdapter(galleryImages2, imagCaption, imagCredit, gallery2Name);
			pager.setAdapter(pageAdapter);
			pager.setCurrentItem(pagerPosition);
			getSupportActionBar().setTitle(gallery2Name);
		} else if (galleryImages != null && galleryImages.length > 0 && Type != null && Type.equals("gallery1")) {
			pager = (ViewPager) findViewById(R.id.pager);
			pageAdapter = new PhotoPagerAdapter(galleryImages, imagCaption, imagCredit, gallery1Name);
			pager.setAdapter(pageAdapter);
			pager.setCurrentItem(pagerPosition);
			getSupportActionBar().setTitle(gallery1Name);
		} else if (galleryImages3 != null && galleryImages3.length > 0) {
			pager = (ViewPager) findViewById(R.id.pager);
			pageAdapter = new PhotoPagerAdapter(galleryImages3, imagCaption, imagCredit, gallery3Name);
			pager.setAdapter(pageAdapter);
			pager.setCurrentItem(pagerPosition);
			getSupportActionBar().setTitle(gallery3Name);
		} else if (galleryImages2 != null && galleryImages2.length > 0) {
			pager = (ViewPager) findViewById(R.id.pager);
			pageAdapter = new PhotoPagerAdapter(galleryImages2, imagCaption, imagCredit, gallery2Name);
			pager.setAdapter(pageAdapter);
			pager.setCurrentItem(pagerPosition);
			getSupportActionBar().setTitle(gallery2Name);
		} else if (galleryImages != null && galleryImages.length > 0) {
			pager = (ViewPager) findViewById(R.id.pager);
			pageAdapter = new PhotoPagerAdapter(galleryImages, imagCaption, imagCredit, gallery1Name);
			pager.setAdapter(pageAdapter);
			pager.setCurrentItem(pagerPosition);
			getSupportActionBar().setTitle(gallery1Name);
		}

		if (savedInstanceState != null)
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);

	}

	/**
	 * Pager adapter that builds each photo page from the photos array, which must be non-null
	 * because getCount reads its length.
	 */
	public class PhotoPagerAdapter extends PagerAdapter {

		Designer designer;
		private ImageInfo[] photos;
		private LayoutInflater inflater;
		private boolean showPhotoInfo;
		private String photoCaption;
		private String photoCredit;
		NetworkImageView ivFullPic;
		TextView tvTag;
		/**
		 * Gallery display name, used as the first line of the shared text and in the share
		 * subject.
		 */
		private String galleryTitle;

		public PhotoPagerAdapter(ImageInfo[] photos, String caption, String credit, String title) {
			this.photos = photos;
			inflater = getLayoutInflater();
			photoCaption = caption;
			photoCredit = credit;
			galleryTitle = title;
			showPhotoInfo = true;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			return photos.length;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as changed after
			// notifyDataSetChanged, so all pages are rebuilt.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is keyed by the root view that instantiateItem returns.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// The adapter keeps no state of its own across pager save and restore.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// The page is inflated without attaching it to the container; it is added at the end
			// of this method.
			View imageLayout = getLayoutForView(view);

			NetworkImageView ivFullPic = (NetworkImageView) imageLayout.findViewById(R.id.ivFullPic);
			TextView tvCaption = (TextView) imageLayout.findViewById(R.id.tvCaption);
			TextView tvNumberOfPictures = (TextView) imageLayout.findViewById(R.id.tvNumberOfPictures);
			TextView tvCredit = (TextView) imageLayout.findViewById(R.id.tvCredit);
			final LinearLayout llTagPlace = (LinearLayout) imageLayout.findViewById(R.id.llTagPlace);
			ImageView ivShare = (ImageView) imageLayout.findViewById(R.id.ivShare);
			final ImageView ivInforamtion = (ImageView) imageLayout.findViewById(R.id.ivInforamtion);

			// The position indexes the photos array directly and matches getCount.
			final ImageInfo photoTemp = photos[position];
			final String imagePath = photoTemp.getPath();
			String imgUrl = imagePath;

			// The info panel starts hidden until toggled
			llTagPlace.setVisibility(View.GONE);

			final String photoCaption = photoTemp.getCaption();
			final String photoCredit = photoTemp.getCredit();

			final String cameFrom = getResources().getString(R.string.camefrom);

			// share method
			ivShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Sharing does nothing when the photo has no path.
						if (!TextUtils.isEmpty(imgUrl)) {
							// This joined absolute URL is used only as the analytics source; the
							// shared content is the bitmap on screen.
							String url = ServerManager.Instance.getConfigStr(ServerConfig.ImageBaseUrl) + "/" + imgUrl;
							if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
								Map<AnalyticsEventProperty, String> properties = new HashMap<AnalyticsEventProperty, String>();
								properties.put(AnalyticsEventProperty.source, url);
								AnalyticsManager.Instance.recordEvent(AnalyticsEvent.SHARE_GALLERY_PHOTO, properties);
							}
							// Shares the bitmap currently displayed; when the view's drawable is
							// not a BitmapDrawable the URI is null and nothing is sent.
							Uri bmpUri = getLocalBitmapUri(ivFullPic);
							if (bmpUri != null) {

								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								// The text is the gallery title followed by the caption and credit
								// lines that exist; for example, title "Gallery" with caption
								// "Look 4" and no credit gives "Gallery\nLook 4". With neither, no
								// text extra is set.
								if ((photoCaption != null) && (photoCredit != null)) {
									sendIntent.putExtra(Intent.EXTRA_TEXT, galleryTitle + "\n" + photoCaption + "\n" + photoCredit);
								} else if (photoCaption != null) {
									sendIntent.putExtra(Intent.EXTRA_TEXT, galleryTitle + "\n" + photoCaption);
								} else if (photoCredit != null) {
									sendIntent.putExtra(Intent.EXTRA_TEXT, galleryTitle + "\n" + photoCredit);
								}

								sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, cameFrom + " " + galleryTitle);
								sendIntent.setType("image/jpeg");
								startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));

							}
						}
					} catch (Exception e) {
                        Logger.logException(e);
                    }
				}

			});
			// Toggle visibility
			setImageViewClickListener(ivFullPic, llTagPlace);
			// Information button
			ivInforamtion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The panel is toggled first, so the recorded ON or OFF reflects its new
					// state.
					toggleInformationVisibility(llTagPlace);

					// Record information button pressed with ON or OFF state
					if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
						Map<AnalyticsEventProperty, String> properties = new HashMap<AnalyticsEventProperty, String>();
						properties.put(AnalyticsEventProperty.result, llTagPlace.getVisibility() == View.VISIBLE ? "ON" : "OFF");
						AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_IMAGE_INFO, properties);
					}
				}
			});

			tvCaption.setText(photoCaption);
			tvCredit.setText(photoCredit);
			// Fills the page counter from this page's zero-based position and the total number of
			// photos.
			setCountText(getCount(), tvNumberOfPictures, position);
			// The info button is shown only when the caption or the credit has text.
			if ((photoTemp.getCaption() != null && !photoTemp.getCaption().isEmpty()) || (photoTemp.getCredit() != null && !photoTemp.getCredit().isEmpty())) {
				ivInforamtion.setVisibility(View.VISIBLE);
			} else {
				ivInforamtion.setVisibility(View.GONE);
			}
			String tempUrl = imagePath;

			if (ivFullPic != null) {
				try {
					// Asks for a screen-density-specific URL; on IOException tempUrl keeps the raw
					// path.
					tempUrl = ImageManager.Instance.getDensitySpecUrl(imagePath);
				} catch (IOException e) {
					// fall back to the original image path
				}
				// The same default drawable is passed in both placeholder positions.
				ImageManager.Instance.setNetworkViewImage(tempUrl, ivFullPic, getDefaultImage(), getDefaultImage());

				if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
					Map<AnalyticsEventProperty, String> properties = new HashMap<AnalyticsEventProperty, String>();
					properties.put(AnalyticsEventProperty.itemName, imgUrl);
					AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_IMAGE, properties);
				}
			}
			((ViewPager) view).addView(imageLayout, 0);
			return imageLayout;
		}

		protected View getLayoutForView(ViewGroup view) {
			return inflater.inflate(R.layout.photo_full_pic, view, false);
		}

		protected void setCountText(int count, TextView tvNumberOfPictures, int position) {
			String of = getResources().getString(R.string.of);
			// The position is zero-based, so the first of 12 photos reads "1 of 12" with the
			// localized word for "of".
			tvNumberOfPictures.setText(position + 1 + " " + of + " " + this.getCount());
		}

		protected int getDefaultImage() {
			return R.drawable.team_leader_default;
		}

		protected void toggleInformationVisibility(View llTagPlace) {
			// Only GONE becomes VISIBLE; a VISIBLE or INVISIBLE panel becomes GONE.
			if (llTagPlace.getVisibility() == View.GONE) {
				llTagPlace.setVisibility(View.VISIBLE);
			} else {
				llTagPlace.setVisibility(View.GONE);
			}
		}

		/**
		 * Does nothing here, so tapping the photo has no effect unless a subclass overrides this
		 * hook.
		 */
		protected void setImageViewClickListener(NetworkImageView ivFullPic, final View llTagPlace) {

		}

		public Uri getLocalBitmapUri(NetworkImageView imageView) {
			// Extract Bitmap from ImageView drawable
			Drawable drawable = imageView.getDrawable();
			Bitmap bmp = null;
			Uri bmpUri = null;
			// Only a BitmapDrawable exposes a bitmap to save; any other drawable, or none, returns
			// null.
			if (drawable instanceof BitmapDrawable) {
				bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
			} else {
				return null;
			}
			// Store image to default external storage directory
			try {
				// The current time in milliseconds makes each saved file name distinct, and mkdirs
				// creates the Downloads folder when it is missing.
				File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "share_image_" + System.currentTimeMillis() + ".png");
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				// PNG is lossless, so the quality argument of 90 has no effect on the output.
				bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();
				bmpUri = Uri.fromFile(file);
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(GalleryDesignerActivity.this, "Unable to save the image for sharing", Toast.LENGTH_SHORT).show();
			}

			return bmpUri;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home finishes this screen; every item, home or not, is reported as handled.
			finish();
		}
		return true;
	}
}
