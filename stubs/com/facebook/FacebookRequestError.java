/*
 * Stand-in for the Facebook SDK's FacebookRequestError: the error of a Graph response (a message).
 * Not the maker's code.
 */
package com.facebook;

public final class FacebookRequestError
{
    private final String mErrorMessage;

    public FacebookRequestError(String pErrorMessage)
    {
        mErrorMessage = pErrorMessage;
    }

    public String getErrorMessage()
    {
        return mErrorMessage;
    }

    @Override
    public String toString()
    {
        return "FacebookRequestError{" + mErrorMessage + "}";
    }
}
