package com.melvoto.android.core.sal.auth;

/**
 * A wrapper class to be sent via REST call to server to login via external id (e.g. F'book id)
 */
public class NewExternalUser {
    /**
     * Stays 0 from the no-argument constructor. Both getters return null unless this is 1.
     */
    private int authSource;
    private FacebookUser facebook;

    public NewExternalUser() {
        authSource = 0;
    }

    public NewExternalUser(FacebookUser fbUser) {
        authSource = 1;     // Facebook
        facebook = fbUser;
    }

    public int getAuthSrc() {
        return authSource;
    }

    /**
     * Returns the Facebook token only when authSource is 1 and facebook is set. Otherwise returns
     * null.
     */
    public String getPassword() {
        String val = null;
        switch(authSource) {
            case 1:
                if (facebook != null)
                    val = facebook.token ;
        }
        return val ;
    }

    /**
     * Same rule as getPassword, but returns the Facebook id.
     */
    public String getExternalId() {
        String val = null;
        switch(authSource) {
            case 1:
                if (facebook != null)
                    val = facebook.id ;
        }
        return val ;
    }

}
