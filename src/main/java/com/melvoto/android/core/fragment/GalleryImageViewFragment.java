/*
 * Builds one gallery page by reading the image URL from its arguments and handing it, with the
 * page's NetworkImageView, to ImageManager to load.
 */
package com.melvoto.android.core.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.GalleryActivity;
import com.melvoto.android.core.bll.ImageManager;

/**
 * One page of the image gallery: the image at the URL given in the GalleryActivity.EXTRA_IMAGE_URL
 * argument, fitted to the screen.
 */
public class GalleryImageViewFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_gallery_image_view, container, false);

        // Without arguments the URL is null and is passed on as is to ImageManager.
        String url = (getArguments() == null) ? null : getArguments().getString(GalleryActivity.EXTRA_IMAGE_URL);
        NetworkImageView image = (NetworkImageView) view.findViewById(R.id.galleryImage);
        ImageManager.Instance.setNetworkViewImage(url, image);

        return view;
    }
}
