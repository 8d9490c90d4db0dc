/*
 * Shows a swipeable full-screen gallery of feed photos, launched with a JSON feed block in the
 * "parceldata" extra. onCreate reads the extras. Only when "isFeedGalleryContent" is true does it
 * parse the JSON into FeedBlockData and keep the assets that have a usable URL. If no photo is
 * kept, the activity finishes. initializePager then binds the kept photos to a
 * FeedGalleryPagerAdapter, which reuses the base PhotoPagerAdapter but supplies its own item
 * layout, tap handling, counter text and placeholder image.
 */
package com.melvoto.android.core.activity.doverspeedway;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.helper.HttpHelper;
import com.symenix.android.base.sal.ImageInfo;
import com.symenix.android.base.util.Logger;
import com.google.gson.Gson;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.fashion.GalleryDesignerActivity;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.config.ServerConfig;
import com.melvoto.android.core.sal.feed.FeedBlockData;

import java.io.IOException;
import java.util.ArrayList;

public class FeedGalleryDoverActivity extends GalleryDesignerActivity {

    /**
     * Photos that passed validation in onCreate; stays null when none passed or the launch was not
     * a feed gallery.
     */
    private ImageInfo[] imageData;
    private boolean isProfileView = false;
    private boolean isFeedGalleryView = false;
    private ViewPager pager;
    private FeedGalleryPagerAdapter pageAdapter;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        try {
            int currPhotoIndex = 0;
            String parcelObjTxt = "";

            // Get the passed in arguments (e.g., the first photo to start displaying, the gallery json, etc.)
            if (b != null) {
                currPhotoIndex = b.getInt("Position", 0);
                parcelObjTxt = b.getString("parceldata");
                // A missing or empty JSON payload leaves nothing to show, so the screen closes
                // before any layout is set.
                if (TextUtils.isEmpty(parcelObjTxt)) {
                    finish();
                    return;
                }

                if (b.containsKey("data")) {
                    isProfileView = b.getBoolean("data");
                }

                if (b.containsKey("isFeedGalleryContent")) {
                    isFeedGalleryView = b.getBoolean("isFeedGalleryContent");
                }

                if (isFeedGalleryView) {
                    String feedBlockJson = getIntent().getStringExtra("parceldata");

                    String imagePath = null;
                    try {
                        // The base URL is used to resolve photo paths; if reading it fails it
                        // stays null and validation runs without it.
                        imagePath = ServerManager.Instance.getConfigStr(ServerConfig.ImageBaseUrl);
                    }
                    catch (IOException e) {
                        Logger.e("Gallery error - could not read the image base url: " + e.getMessage());
                    }

                    FeedBlockData data = (new Gson()).fromJson(feedBlockJson, FeedBlockData.class);

                    if (data == null)
                        Logger.e("Gallery error - invalid json was passed via the launch intent.");
                    else {
                        if ((data.assets != null) && (data.assets.length != 0)) {
                            ArrayList<ImageInfo> processedPhotos = new ArrayList<ImageInfo>();
                            // Example: three assets where one is null and one has a path that
                            // getValidUrl rejects leave imageData with one photo, in the original
                            // order.
                            for (ImageInfo photoData : data.assets) {
                                // Validate the image
                                if (photoData == null) {
                                    continue;
                                }

                                String photoUrl = HttpHelper.getValidUrl(photoData.path, imagePath);
                                if (photoUrl == null) {
                                    continue;
                                }

                                processedPhotos.add(photoData);
                            }

                            // imageData is assigned only when at least one photo survives, so an
                            // all-invalid list leaves it null and triggers the finish below.
                            if (processedPhotos.size() > 0)
                                imageData = processedPhotos.toArray(new ImageInfo[processedPhotos.size()]);
                        }
                    }

                    // Set the title
                    getSupportActionBar().setTitle(getString(R.string.Gallery_title));
                }

                // Bad photo data; shutdown the activity
                if (imageData == null) {
                    finish();
                }

                setContentViewWithUp(R.layout.full_photo_viewpager);
                initializePager(currPhotoIndex);
            }

        } catch (Exception e) {
            Logger.e("Error obtaining event object from the parcel.");
        }
    }

    /**
     * Does nothing when there are no photos; pagerPosition goes straight to setCurrentItem, which
     * leaves an out-of-range index to ViewPager to clamp.
     */
    private void initializePager (int pagerPosition){

        if ((imageData != null) && (imageData.length > 0)) {
            for (int i = 0; i < imageData.length; i++) {
                // Credits are cleared on each photo object in place before the adapter sees them,
                // and the adapter also gets null caption and credit, so pages show no credit.
                imageData[i].credit = null;
            }

            pager = (ViewPager) findViewById(R.id.pager);
            pageAdapter = new FeedGalleryPagerAdapter(imageData, null, null, getResources().getString(R.string.gallery1));
            pager.setAdapter(pageAdapter);
            pager.setCurrentItem(pagerPosition);
        }
    }

    protected class FeedGalleryPagerAdapter extends PhotoPagerAdapter {

        public FeedGalleryPagerAdapter(ImageInfo[] photos, String caption, String credit, String title) {
            super(photos, caption, credit, title);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position){
            return super.instantiateItem(container, position);
        }

        @Override
        protected void setImageViewClickListener(NetworkImageView ivFullPic, final View llTagPlace) {
            // Tapping a full image hands the tag area to toggleInformationVisibility.
            ivFullPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleInformationVisibility(llTagPlace);
                }
            });
        }

        @Override
        protected View getLayoutForView(ViewGroup container) {
            LayoutInflater inflater = getLayoutInflater();
            return inflater.inflate(R.layout.gallery_pager_item, container, false);
        }

        /**
         * Example: position 2 of 5 pages writes "3 <of> 5 photos", using the zero-based position
         * plus one; with a single page the text view is left as it is.
         */
        @Override
        protected void setCountText(int numPages, TextView tvFullPicCount, int position) {
            String of;
            if (numPages >1){
                of = FeedGalleryDoverActivity.this.getResources().getString(R.string.of);
                tvFullPicCount.setText(position+1+" "+of+" "+numPages+" photos");
            }
        }

        @Override
        protected int getDefaultImage() {
            return R.drawable.ic_default_event_detail;
        }
    }

}
