package com.melvoto.android.core.sal.user;

import com.melvoto.android.core.sal.ServiceResponse;

/**
 * Answer of a user property call: the property's text value for the user.
 */
public class PropertyBagResponse extends ServiceResponse {
    private PropertyBag data;

    public PropertyBagResponse() {
        super();
    }

    public String getUserId() {
        return (data == null) ? null : data.userId;
    }

    public String getValue() {
        return (data == null) ? null : data.value;
    }

    /**
     * A user property as stored on the server; also the body that saves one (userId left null).
     */
    public static class PropertyBag {
        public String userId;
        public String value;
    }
}
