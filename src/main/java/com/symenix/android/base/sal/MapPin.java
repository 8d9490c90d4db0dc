package com.symenix.android.base.sal;

/*===========================================================================
MapPin class.  A map pin reference of a feed item (Gson model).
===========================================================================*/
public class MapPin
{
    public int id;

    public int getId()
    {
        return id;
    }
}
