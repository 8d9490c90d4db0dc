/*
 * Joins an array's elements into one comma-separated string with no spaces.
 */
package com.symenix.android.base.helper;

/*===========================================================================
StringHelper class.
===========================================================================*/
public class StringHelper
{
    /*=======================================================================
    Comma separated values of the array ({1, 2, 3} -> "1,2,3")
    =======================================================================*/
    public static <T> String getCSV(T[] pValues)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pValues.length; i++)
        {
            // The comma goes before every element but the first, so an empty array gives "" and
            // {7} gives "7".
            if (i > 0) sb.append(',');
            // A null element is written as the text null.
            sb.append(String.valueOf(pValues[i]));
        }
        return sb.toString();
    }
}
