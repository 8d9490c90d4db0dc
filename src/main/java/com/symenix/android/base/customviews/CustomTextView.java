/*
 * Loads a typeface from the app assets by name and applies it to a TextView. The static setFont
 * does the work and takes any TextView, so a Button can share it. Any exception while loading is
 * caught and logged with the font name, and the view then keeps its previous typeface.
 */
package com.symenix.android.base.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.symenix.android.base.util.Logger;

/*===========================================================================
CustomTextView class.  A TextView whose font can be set from the assets
(assets/fonts/<name>).
===========================================================================*/
public class CustomTextView extends TextView
{
    /*=======================================================================
    Constructors
    =======================================================================*/
    public CustomTextView(Context pContext)
    {
        super(pContext);
    }

    public CustomTextView(Context pContext, AttributeSet pAttrs)
    {
        super(pContext, pAttrs);
    }

    public CustomTextView(Context pContext, AttributeSet pAttrs, int pDefStyleAttr)
    {
        super(pContext, pAttrs, pDefStyleAttr);
    }

    /*=======================================================================
    Sets the font assets/fonts/<pFontName>; without that font the current
    one stays
    =======================================================================*/
    public void setFont(String pFontName)
    {
        // Delegates to the shared static helper used by CustomButton as well.
        setFont(this, pFontName);
    }

    /*=======================================================================
    Sets the font assets/fonts/<pFontName> on any TextView (a Button too)
    =======================================================================*/
    static void setFont(TextView pView, String pFontName)
    {
        try
        {
            // Nothing is appended to the name, so it must include the file extension; for example,
            // "Roboto-Bold.ttf" loads "fonts/Roboto-Bold.ttf". A new Typeface is created on every
            // call.
            pView.setTypeface(Typeface.createFromAsset(pView.getContext().getAssets(), String.format("fonts/%s", pFontName)));
        }
        catch (Exception e)
        {
            // Only the name is logged, not the exception, so the cause of the failure does not
            // appear in the log.
            Logger.e(String.format("Font %s could not be loaded.", pFontName));
        }
    }
}
