/*
 * Holds the app's two custom permission names as string constants in a nested permission class, so
 * code can refer to them by field instead of repeating the text.
 */
package com.symenix.android.ateneoblueeagles;

/*===========================================================================
Manifest permission class.
===========================================================================*/
public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE = "com.symenix.android.ateneoblueeagles.permission.C2D_MESSAGE";
        public static final String UA_DATA = "com.symenix.android.ateneoblueeagles.permission.UA_DATA";
    }
}
