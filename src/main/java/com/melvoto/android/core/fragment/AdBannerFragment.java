package com.melvoto.android.core.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.sal.ImageInfo;
import com.melvoto.android.core.R;
import com.melvoto.android.core.bll.ImageManager;

import java.io.IOException;

/**
 * Shows the banner image of the current banner ad. A tap on the banner goes to the hosting
 * activity's onAdClick (set in the layout), which opens the ad.
 */
public class AdBannerFragment extends Fragment
{
    private ImageInfo mBanner;
    private NetworkImageView mBannerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_ad_banner, container, false);
        mBannerView = (NetworkImageView) view.findViewById(R.id.adBannerImage);
        showBanner();
        return view;
    }

    @Override
    public void onDestroyView()
    {
        mBannerView = null;
        super.onDestroyView();
    }

    /**
     * Sets the banner image to show. It may be called before the view exists; the image is shown
     * once it does.
     * @param banner The banner image of the ad.
     */
    public void setBanner(ImageInfo banner)
    {
        mBanner = banner;
        showBanner();
    }

    private void showBanner()
    {
        if (mBannerView != null && mBanner != null)
        {
            String url = mBanner.path;
            try
            {
                url = ImageManager.Instance.getDensitySpecUrl(mBanner.path);
            }
            catch (IOException e)
            {
                // Keep the path as it is.
            }
            ImageManager.Instance.setNetworkViewImage(url, mBannerView);
        }
    }
}
