/*
 * Stand-in for the Facebook SDK's LoginResult: the token of a login and the permissions it asked
 * for. Not the maker's code.
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult
{
    private final AccessToken mAccessToken;
    private final Set<String> mRecentlyGrantedPermissions;
    private final Set<String> mRecentlyDeniedPermissions;

    public LoginResult(AccessToken pAccessToken, Set<String> pRecentlyGrantedPermissions,
                       Set<String> pRecentlyDeniedPermissions)
    {
        mAccessToken = pAccessToken;
        mRecentlyGrantedPermissions = pRecentlyGrantedPermissions;
        mRecentlyDeniedPermissions = pRecentlyDeniedPermissions;
    }

    public AccessToken getAccessToken()
    {
        return mAccessToken;
    }

    public Set<String> getRecentlyGrantedPermissions()
    {
        return mRecentlyGrantedPermissions;
    }

    public Set<String> getRecentlyDeniedPermissions()
    {
        return mRecentlyDeniedPermissions;
    }
}
