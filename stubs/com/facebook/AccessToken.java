/*
 * Stand-in for the Facebook SDK's AccessToken: a token string, its user id and its permissions,
 * plus the current token of the app (set by LoginManager, cleared by logOut). Not the maker's code.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken
{
    private static volatile AccessToken sCurrentAccessToken;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;

    public AccessToken(String pToken, String pUserId, Collection<String> pPermissions)
    {
        mToken = pToken;
        mUserId = pUserId;
        mPermissions = Collections.unmodifiableSet(
                pPermissions == null ? new HashSet<String>() : new HashSet<String>(pPermissions));
    }

    public static AccessToken getCurrentAccessToken()
    {
        return sCurrentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken pAccessToken)
    {
        sCurrentAccessToken = pAccessToken;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getUserId()
    {
        return mUserId;
    }

    public Set<String> getPermissions()
    {
        return mPermissions;
    }

    @Override
    public String toString()
    {
        return "AccessToken{user=" + mUserId + ", permissions=" + mPermissions + "}";
    }
}
