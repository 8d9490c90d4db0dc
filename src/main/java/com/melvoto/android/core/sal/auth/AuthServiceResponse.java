package com.melvoto.android.core.sal.auth;

import com.melvoto.android.core.sal.ServiceResponse;

/**
 * Answer of the create and login calls; data is the account when isSuccess is set.
 */
public class AuthServiceResponse extends ServiceResponse {
    public AuthInfo data;

    public AuthServiceResponse() {
        super();
    }
}
