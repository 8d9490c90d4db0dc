/*
 * Stand-in for Google Play services' analytics StandardExceptionParser: a short description of an
 * exception (its class, message, where it was thrown and the thread). Not the maker's code.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser
{
    public StandardExceptionParser(Context pContext, Collection<String> pAdditionalPackages)
    {
    }

    public String getDescription(String pThreadName, Throwable pThrowable)
    {
        StringBuilder description = new StringBuilder(pThrowable.getClass().getSimpleName());
        if (pThrowable.getMessage() != null)
        {
            description.append(": ").append(pThrowable.getMessage());
        }
        StackTraceElement[] trace = pThrowable.getStackTrace();
        if (trace.length > 0)
        {
            description.append(" (@").append(trace[0].getClassName()).append(':')
                    .append(trace[0].getMethodName()).append(':').append(trace[0].getLineNumber()).append(')');
        }
        if (pThreadName != null)
        {
            description.append(" {").append(pThreadName).append('}');
        }
        return description.toString();
    }
}
