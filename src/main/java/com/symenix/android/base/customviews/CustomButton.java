package com.symenix.android.base.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/*===========================================================================
CustomButton class.  A Button whose font can be set from the assets
(assets/fonts/<name>).
===========================================================================*/
public class CustomButton extends Button
{
    /*=======================================================================
    Constructors
    =======================================================================*/
    public CustomButton(Context pContext)
    {
        super(pContext);
    }

    public CustomButton(Context pContext, AttributeSet pAttrs)
    {
        super(pContext, pAttrs);
    }

    public CustomButton(Context pContext, AttributeSet pAttrs, int pDefStyleAttr)
    {
        super(pContext, pAttrs, pDefStyleAttr);
    }

    /*=======================================================================
    Sets the font assets/fonts/<pFontName>; without that font the current
    one stays
    =======================================================================*/
    public void setFont(String pFontName)
    {
        CustomTextView.setFont(this, pFontName);
    }
}
