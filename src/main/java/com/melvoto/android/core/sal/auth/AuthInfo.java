package com.melvoto.android.core.sal.auth;

/**
 * The signed-in user's account as the auth service returns it. email holds the login id that was
 * sent (the Facebook id for Facebook accounts, the generated id for anonymous ones).
 */
public class AuthInfo {
    public String id;
    public String email;
    public String firstName;
    public String lastName;
    public String dateOfBirth;
    public String zipCode;
    public String phone;
    public String token;
    public int authSource;

    public AuthInfo() {
    }

    /**
     * Field by field copy.
     */
    public AuthInfo(AuthInfo copyFrom) {
        id = copyFrom.id;
        email = copyFrom.email;
        firstName = copyFrom.firstName;
        lastName = copyFrom.lastName;
        dateOfBirth = copyFrom.dateOfBirth;
        zipCode = copyFrom.zipCode;
        phone = copyFrom.phone;
        token = copyFrom.token;
        authSource = copyFrom.authSource;
    }

    /**
     * Account data after a successful edit. The token is not part of an edit, so it stays null.
     */
    public AuthInfo(EditUser editUser) {
        id = editUser.id;
        email = editUser.email;
        firstName = editUser.firstName;
        lastName = editUser.lastName;
        dateOfBirth = editUser.dateOfBirth;
        zipCode = editUser.zipCode;
        phone = editUser.phone;
        authSource = editUser.authSrc;
    }

    /**
     * Account data after linking an external account: the external id is the login id of that
     * account, and the user id is the account it was linked to.
     */
    public AuthInfo(ExternalAccount account) {
        id = account.getUserId();
        email = account.getExternalId();
        authSource = account.getAuthSource();
    }
}
