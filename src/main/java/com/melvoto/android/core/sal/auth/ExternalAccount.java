/*
 * Holds the four values of an external account link or unlink request. The constructor sets every
 * field and only getters read them, so each request needs a new instance.
 */
package com.melvoto.android.core.sal.auth;

/**
 * An external (e.g. Facebook) account to link to or unlink from the account userId.
 */
public class ExternalAccount {
    /**
     * Stored as given, with no range check.
     */
    private int authSource;
    private String userId;
    private String externalId;
    private String externalToken;

    public ExternalAccount(int authSource, String userId, String externalId, String externalToken) {
        this.authSource = authSource;
        this.userId = userId;
        this.externalId = externalId;
        this.externalToken = externalToken;
    }

    public int getAuthSource() {
        return authSource;
    }

    public String getUserId() {
        return userId;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getExternalToken() {
        return externalToken;
    }
}
