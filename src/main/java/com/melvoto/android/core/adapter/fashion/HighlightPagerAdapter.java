package com.melvoto.android.core.adapter.fashion;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.sal.ImageInfo;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.ImageManager;

import java.io.IOException;

/**
 * Pages through highlight images, one image per page. A tapped image is recorded with the given
 * analytics event and opened full screen in the gallery. One adapter may serve several pagers, as
 * each page view is made for the pager that asks for it.
 */
public class HighlightPagerAdapter extends PagerAdapter
{
    private final FragmentActivity mActivity;
    private final ImageInfo[] mImages;
    private final AnalyticsEvent mClickEvent;

    /**
     * @param activity The activity showing the pager.
     * @param images The images to page through.
     * @param clickEvent The analytics event recorded when an image is tapped.
     */
    public HighlightPagerAdapter(FragmentActivity activity, ImageInfo[] images, AnalyticsEvent clickEvent)
    {
        mActivity = activity;
        mImages = images;
        mClickEvent = clickEvent;
    }

    @Override
    public int getCount()
    {
        return (mImages == null) ? 0 : mImages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        final NetworkImageView imageView = new NetworkImageView(mActivity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        String url = mImages[position].getPath();
        try
        {
            url = ImageManager.Instance.getDensitySpecUrl(url);
        }
        catch (IOException e)
        {
            // Keep the path as it is.
        }
        ImageManager.Instance.setNetworkViewImage(url, imageView);

        final String imageUrl = url;
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mClickEvent != null && Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
                    AnalyticsManager.Instance.recordEvent(mClickEvent);

                CoreApplication.getInstance().launchImageGallery(mActivity, 3, imageUrl, imageView);
            }
        });

        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }
}
