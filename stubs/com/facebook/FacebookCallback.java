/*
 * Stand-in for the Facebook SDK's FacebookCallback: how a login answers the app. Not the maker's
 * code.
 */
package com.facebook;

public interface FacebookCallback<RESULT>
{
    void onSuccess(RESULT pResult);

    void onCancel();

    void onError(FacebookException pError);
}
