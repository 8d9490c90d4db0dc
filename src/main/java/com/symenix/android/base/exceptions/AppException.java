/*
 * Checked exception that carries an ErrorInfo. Its message is taken from the ErrorInfo's error
 * message, so getMessage and logged stack traces show it, and the full ErrorInfo stays reachable
 * through getError.
 */
package com.symenix.android.base.exceptions;

import com.symenix.android.base.interfaces.ErrorInfo;

/*===========================================================================
AppException class.  Carries an ErrorInfo to the caller.
===========================================================================*/
public class AppException extends Exception
{
    private static final long serialVersionUID = 1L;

    private ErrorInfo mError;

    /*=======================================================================
    Constructor
    =======================================================================*/
    public AppException(ErrorInfo pError)
    {
        // A null pError is accepted: the message is then null, and getError returns null as well.
        super((pError != null) ? pError.getErrorMsg() : null);
        mError = pError;
    }

    /*=======================================================================
    The error
    =======================================================================*/
    public ErrorInfo getError()
    {
        return mError;
    }
}
