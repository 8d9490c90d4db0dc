/*
 * Stand-in for the Facebook SDK's FacebookException: the error type of a failed login or request.
 * Not the maker's code.
 */
package com.facebook;

public class FacebookException extends RuntimeException
{
    public FacebookException(String pMessage)
    {
        super(pMessage);
    }

    public FacebookException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
