/*
 * Supplies a grid with network images taken from an ImageInfo array, where each position is both
 * the array index and the item ID. getView inflates the photo layout only when no recycled row is
 * passed in, and stores the row's image view in a ViewHolder kept as the row's tag. ImageManager
 * resolves each image's URL and loads it into that view with a default drawable.
 */
package com.melvoto.android.core.adapter.fashion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.symenix.android.base.customviews.ScaleTopImageView;
import com.symenix.android.base.sal.ImageInfo;
import com.melvoto.android.core.R;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.sal.feed.fashion.Designer;

import java.io.IOException;

public class PhotoGridAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private Designer designer;

    private ImageInfo[] data;

    public PhotoGridAdapter(Context ctx, ImageInfo[] pData) {
        context = ctx;
        data = pData;
    }

    public long getItemId(int pPosition) {
        return pPosition;
    }

    public int getCount() {
        return data.length;
    }

    public ImageInfo getItem(int position) {
        return data[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.gallery_photo, null);
            holder = new ViewHolder();
            holder.netImageView = (ScaleTopImageView) row.findViewById(R.id.ivGalleryPhoto);
            row.setTag(holder);
        } else {
            // A recycled row already carries its ViewHolder as its tag, so the findViewById lookup
            // is skipped.
            holder = (ViewHolder) row.getTag();
        }

        ImageInfo item = data[position];

        // Skips image loading when the inflated layout has no ivGalleryPhoto view.
        if (holder.netImageView != null) {
            String imagePath = item.getPath();
            // This fallback URL built from the image path is kept only if getDensitySpecUrl throws
            // IOException; otherwise that call's result replaces it.
            String imgUrl = "https://media.example/images-dev/" + imagePath;
            try {
                imgUrl = ImageManager.Instance.getDensitySpecUrl(imagePath);
            } catch (IOException e) {
            }

            ImageManager.Instance.setNetworkViewImage(imgUrl, holder.netImageView, R.drawable.ic_default_recipe,
                    R.drawable.ic_default_recipe);
        }

        return row;
    }

    static class ViewHolder {
        ScaleTopImageView netImageView;
    }
}
