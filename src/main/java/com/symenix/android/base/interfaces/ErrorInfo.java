/*
 * Holds an error code and its message as one value; both are set once by the constructor and only
 * read afterward, since the class has no setters.
 */
package com.symenix.android.base.interfaces;

/*===========================================================================
ErrorInfo class.  An error code with its message.
===========================================================================*/
public class ErrorInfo
{
    /**
     * Any int is accepted; no range is checked here.
     */
    private int mError;
    /**
     * May be null, since the constructor stores whatever it is given.
     */
    private String mErrorMsg;

    /*=======================================================================
    Constructor
    =======================================================================*/
    public ErrorInfo(int pError, String pErrorMsg)
    {
        mError = pError;
        mErrorMsg = pErrorMsg;
    }

    /*=======================================================================
    Error code
    =======================================================================*/
    public int getError()
    {
        return mError;
    }

    /*=======================================================================
    Error message
    =======================================================================*/
    public String getErrorMsg()
    {
        return mErrorMsg;
    }
}
