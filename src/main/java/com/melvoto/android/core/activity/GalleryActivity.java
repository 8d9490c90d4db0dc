package com.melvoto.android.core.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.symenix.android.base.helper.HttpHelper;
import com.symenix.android.base.sal.ImageInfo;
import com.symenix.android.base.util.Logger;
import com.google.gson.Gson;
import com.melvoto.android.core.R;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.config.ServerConfig;
import com.melvoto.android.core.fragment.GalleryImageViewFragment;
import com.melvoto.android.core.sal.feed.FeedBlockData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager of images. The URL list comes from an intent extra or from a feed block passed
 * as JSON.
 */
public class GalleryActivity extends BaseActivity {
    // Pages of GalleryImageViewFragment are added to this viewpager
    private ViewPager mViewPager;

    // Extra holding the feed block as json
    public static final String EXTRA_BLOCK_JSON = "BLOCK_JSON";

    // Extra telling whether we'll be in single item mode, anthology mode or another mode
    public static final String EXTRA_GALLERY_MODE = "GALLERY_MODE";

    // Extra holding the image url for single item mode
    public static final String EXTRA_IMAGE_URL = "IMAGE_URL";

    public static final String EXTRA_GALLERY_SELECTED_POSITION = "GALLERY_SELECTED_POSITION";

    private String[] mUrlArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        mViewPager = (ViewPager) findViewById(R.id.pager);

        // Gallery Mode represents how we are instantiating the activity
        // and thus what our view pager will load into it (1 = anthology, 3 = single image)
        int mode = getIntent().getIntExtra(EXTRA_GALLERY_MODE, 1);

        // Load up our urls based on the mode we are going in
        if (mode == 3) {
            // In single-image mode the URL is used as given, without validation. If the extra is
            // absent, the one page gets null.
            mUrlArray = new String[]{ getIntent().getStringExtra(EXTRA_IMAGE_URL) };
        } else {
            // Get the json. Deserialize it. Then extract data from it
            String json = getIntent().getStringExtra(EXTRA_BLOCK_JSON);

            // Pull the base url out because we might need to use it (and if we do, there might be multiple uses)
            String imageBaseUrl = null;
            // If the base URL cannot be read, it stays null and is still passed to getValidUrl for
            // each path.
            try {
                imageBaseUrl = ServerManager.Instance.getConfigStr(ServerConfig.ImageBaseUrl);
            } catch (IOException e) {
                Logger.e("Gallery error - could not read the image base url: " + e.getMessage());
                e.printStackTrace();
            }

            // Gson returns null for a null or empty string. The array then stays null and the
            // pager shows no pages.
            FeedBlockData blockData = (new Gson()).fromJson(json, FeedBlockData.class);
            if (blockData == null) {
                Logger.e("Gallery error - invalid json was passed via the launch intent.");
            } else {
                // Depending on the kind of gallery that was opened, do different things to figure out
                // what we'll load into the pager
                if (mode == 1) {
                    // Null assets and URLs that resolve to null are skipped. If the density lookup
                    // throws, the unadjusted URL is kept.
                    if ((blockData.assets != null) && (blockData.assets.length != 0)) {
                        // Filter any bad urls
                        List<String> filteredList = new ArrayList<>();
                        for (ImageInfo imageInfo : blockData.assets) {
                            if (imageInfo != null) {
                                String url = HttpHelper.getValidUrl(imageInfo.path, imageBaseUrl);
                                try {
                                    url = ImageManager.Instance.getDensitySpecificUrl(url);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (url != null) {
                                    filteredList.add(url);
                                }
                            }
                        }
                        // When nothing survives filtering, the array stays null so the page count
                        // is zero.
                        if (!filteredList.isEmpty()) {
                            mUrlArray = filteredList.toArray(new String[filteredList.size()]);
                        }

                    }
                } else {
                    // Other modes show one image. detailsURL is used when its type is "image" (any
                    // case); otherwise the display image path is used.
                    String videoUrl = null;
                    if (!TextUtils.isEmpty(blockData.detailsURL) && "image".equalsIgnoreCase(blockData.detailsURLType)) {
                        videoUrl = HttpHelper.getValidUrl(blockData.detailsURL, imageBaseUrl);
                    } else if (blockData.displayImage != null) {
                        videoUrl = HttpHelper.getValidUrl(blockData.displayImage.path, imageBaseUrl);
                    }
                    if (videoUrl != null) {
                        mUrlArray = new String[]{videoUrl};
                    }
                }
            }
        }

        mViewPager.setAdapter(new GalleryPagerAdapter(getSupportFragmentManager()));

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_GALLERY_SELECTED_POSITION)){
            int selectionPosition = getIntent().getExtras().getInt(EXTRA_GALLERY_SELECTED_POSITION);
            // -1 means no preset position, so the pager stays on the first page.
            if (selectionPosition != -1){
                mViewPager.setCurrentItem(selectionPosition);
            }
        }
    }

    /**
     * A null array counts as zero pages.
     */
    private int getGallerySize() {
        return (mUrlArray == null ? 0 : mUrlArray.length);
    }

    /**
     * There is no bounds check. The adapter only asks for positions below getGallerySize().
     */
    private String getImageUrl(int position) {
        return mUrlArray[position];
    }

    /**
     * Each page gets its URL in its arguments, so the state adapter can rebuild pages it has
     * destroyed.
     */
    private class GalleryPagerAdapter extends FragmentStatePagerAdapter {
        public GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putString(GalleryActivity.EXTRA_IMAGE_URL, getImageUrl(position));
            Fragment fragment = new GalleryImageViewFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return getGallerySize();
        }
    }
}
