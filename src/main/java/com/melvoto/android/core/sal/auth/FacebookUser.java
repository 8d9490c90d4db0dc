/*
 * Carries a Facebook id and token as public fields that callers assign freely.
 */
package com.melvoto.android.core.sal.auth;

public class FacebookUser {
    public String id;
    public String token;


    public FacebookUser() {
    }

    public FacebookUser(String fbId, String fbToken) {
        id = fbId;
        token = fbToken;
    }
}
