package com.symenix.android.base.helper;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/*===========================================================================
WidgetHelper class.  Small operations on views.
===========================================================================*/
public class WidgetHelper
{
    /*=======================================================================
    Dimension value that leaves the view's dimension unchanged
    =======================================================================*/
    private static final int KEEP_DIMENSION = -1000;

    /*=======================================================================
    Sets the text; a null text shows as empty, a null view is ignored
    =======================================================================*/
    public static void setSafeText(TextView pView, String pText)
    {
        if (pView != null) pView.setText((pText == null) ? "" : pText);
    }

    /*=======================================================================
    Sets the text of the TextView pViewId in pContainer and shows it; an
    empty text hides it
    =======================================================================*/
    public static void setVisibleText(View pContainer, int pViewId, String pText)
    {
        TextView view = (TextView) pContainer.findViewById(pViewId);
        if (view == null) return;
        if (TextUtils.isEmpty(pText))
        {
            view.setVisibility(View.GONE);
        }
        else
        {
            view.setText(pText);
            view.setVisibility(View.VISIBLE);
        }
    }

    /*=======================================================================
    Shows HTML text with clickable links
    =======================================================================*/
    public static void makeTextViewLink(TextView pView, String pHtml)
    {
        if (pView == null) return;
        pView.setText(Html.fromHtml((pHtml == null) ? "" : pHtml));
        pView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void makeTextViewLink(Activity pActivity, TextView pView, int pHtmlStringId)
    {
        makeTextViewLink(pView, pActivity.getString(pHtmlStringId));
    }

    /*=======================================================================
    Sets the view's width and height in dp; -1000 keeps a dimension
    =======================================================================*/
    public static void setViewDimensions(Context pContext, ImageView pView, int pWidth, int pHeight)
    {
        float fDensity = pContext.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams params = pView.getLayoutParams();
        if (params == null)
        {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (pWidth != KEEP_DIMENSION) params.width = Math.round(pWidth * fDensity);
        if (pHeight != KEEP_DIMENSION) params.height = Math.round(pHeight * fDensity);
        pView.setLayoutParams(params);
    }

    /*=======================================================================
    Drawable resource id of a drawable name; 0 when there is none
    =======================================================================*/
    public static int getResourceIdentifierFromStr(Context pContext, String pName)
    {
        if (TextUtils.isEmpty(pName)) return 0;
        return pContext.getResources().getIdentifier(pName, "drawable", pContext.getPackageName());
    }
}
