package com.melvoto.android.core.sal.auth;

/**
 * The user properties sent to edit an existing account. A null password leaves the password
 * unchanged.
 */
public class EditUser extends NewUser {
    public String id;

    public EditUser() {
    }

    /**
     * The stored account, without a password.
     */
    public EditUser(AuthInfo authInfo) {
        id = authInfo.id;
        authSrc = authInfo.authSource;
        email = authInfo.email;
        firstName = authInfo.firstName;
        lastName = authInfo.lastName;
        dateOfBirth = authInfo.dateOfBirth;
        zipCode = authInfo.zipCode;
        phone = authInfo.phone;
    }

    /**
     * The new user's properties applied to the existing account userId.
     */
    public EditUser(NewUser newUser, String userId) {
        super(newUser);
        id = userId;
    }
}
