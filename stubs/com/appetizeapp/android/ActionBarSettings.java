/*
 * Stand-in for Appetize's ActionBarSettings (payment SDK). Not the maker's code: the title font
 * (a font file in the app's assets) and size of the SDK screen's action bar; apply sets them on the
 * screen's title view.
 */
package com.appetizeapp.android;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

public class ActionBarSettings
{
    private String mTitleFontAssetName;
    private float mTitleFontSize;

    public void setActionBarTitleFontFromAssets(String pFontAssetName)
    {
        mTitleFontAssetName = pFontAssetName;
    }

    public void setActionBarTitleFontSize(float pFontSize)
    {
        mTitleFontSize = pFontSize;
    }

    void apply(TextView pTitleView)
    {
        if (mTitleFontAssetName != null)
        {
            try
            {
                pTitleView.setTypeface(Typeface.createFromAsset(pTitleView.getContext().getAssets(), mTitleFontAssetName));
            }
            catch (RuntimeException e)
            {
                // Font missing from the assets: the default font stays.
            }
        }
        if (mTitleFontSize > 0)
        {
            pTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTitleFontSize);
        }
    }
}
