package com.melvoto.android.core.utils;

import android.app.Activity;
import android.content.res.TypedArray;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Applies the hosting activity's theme to views that are built or shown outside the normal layout
 * styling. Null views are skipped.
 */
public class UIHelper {

	private final Activity mActivity;

	public UIHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Gives the layout the theme's background colour.
	 */
	public void setStyle(LinearLayout layout) {
		if (layout != null) {
			layout.setBackgroundColor(getThemeColor(android.R.attr.colorBackground));
		}
	}

	/**
	 * Scales the image to fit inside the view, keeping its aspect ratio.
	 */
	public void setStyle(ImageView image) {
		if (image != null) {
			image.setAdjustViewBounds(true);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
	}

	/**
	 * Gives the text the theme's primary text colour.
	 */
	public void setStyle(TextView text) {
		if (text != null) {
			text.setTextColor(getThemeColor(android.R.attr.textColorPrimary));
		}
	}

	private int getThemeColor(int attr) {
		TypedArray a = mActivity.getTheme().obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, 0);
		}
		finally {
			a.recycle();
		}
	}
}
