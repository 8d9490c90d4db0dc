package com.symenix.android.base.helper;

/*===========================================================================
FileHelper class.  File name operations on paths and URLs
(e.g. http://host/images/photo@2x.png).
===========================================================================*/
public class FileHelper
{
    /*=======================================================================
    Extension of the file name, with its dot (".png"); "" when none
    =======================================================================*/
    public static String getExtension(String pPath)
    {
        int nDot = getExtensionIndex(pPath);
        return (nDot < 0) ? "" : pPath.substring(nDot);
    }

    /*=======================================================================
    The path without the file name's extension
    =======================================================================*/
    public static String removeExtension(String pPath)
    {
        int nDot = getExtensionIndex(pPath);
        return (nDot < 0) ? pPath : pPath.substring(0, nDot);
    }

    /*=======================================================================
    Adds a suffix to the file name, before its extension
    (photo.png, _320 -> photo_320.png); no path (a reward without an image)
    gives null
    =======================================================================*/
    public static String addFileNameSuffix(String pPath, String pSuffix)
    {
        if (pPath == null) return null;
        return removeExtension(pPath) + pSuffix + getExtension(pPath);
    }

    /*=======================================================================
    Replaces the file name's suffix, before its extension
    (photo@2x.png, @2x, "" -> photo.png); unchanged without that suffix
    =======================================================================*/
    public static String replaceFileNameSuffix(String pPath, String pOldSuffix, String pNewSuffix)
    {
        String sName = removeExtension(pPath);
        if (!sName.endsWith(pOldSuffix)) return pPath;
        return sName.substring(0, sName.length() - pOldSuffix.length()) + pNewSuffix + getExtension(pPath);
    }

    /*=======================================================================
    Puts a folder between the path and its file name
    (http://host/a/photo.png, drawable-hdpi -> http://host/a/drawable-hdpi/photo.png)
    =======================================================================*/
    public static String appendFileNamePath(String pPath, String pFolder)
    {
        int nSlash = pPath.lastIndexOf('/');
        return pPath.substring(0, nSlash + 1) + pFolder + "/" + pPath.substring(nSlash + 1);
    }

    /*=======================================================================
    Index of the extension's dot in the file name part; -1 when none
    =======================================================================*/
    private static int getExtensionIndex(String pPath)
    {
        int nDot = pPath.lastIndexOf('.');
        return (nDot > pPath.lastIndexOf('/')) ? nDot : -1;
    }
}
