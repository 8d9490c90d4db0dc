/*
 * Public holder of login credentials; the constructor stores its loginID argument in email and its
 * id argument in userId.
 */
package com.melvoto.android.core.sal.auth;

public class LoginInfo {
    public int authSource;
    public String userId;
    public String email;
    public String password;

    public LoginInfo(int authSource, String id, String loginID, String password) {
        this.authSource = authSource;
        this.userId = id;
        this.email = loginID;
        this.password = password;
    }
}
