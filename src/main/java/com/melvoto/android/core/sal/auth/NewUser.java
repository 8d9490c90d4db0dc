package com.melvoto.android.core.sal.auth;

import android.text.TextUtils;

/**
 * A wrapper for all the user properties needed to create a new user account
 */
public class NewUser {
    public int authSrc;
    public String email;
    public String password;
    public String firstName;
    public String lastName;
    public String dateOfBirth;
    public String zipCode;
    public String phone;

    public NewUser() {
    }

    /**
     * Copies field by field. The copy shares the String references, and since Strings are
     * immutable, changing a field on one object does not affect the other.
     */
    public NewUser(NewUser copyFrom) {
        authSrc = copyFrom.authSrc;
        email = copyFrom.email;
        password = copyFrom.password;
        firstName = copyFrom.firstName;
        lastName = copyFrom.lastName;
        dateOfBirth = copyFrom.dateOfBirth;
        zipCode = copyFrom.zipCode;
        phone = copyFrom.phone;
    }

    /**
     * Sets only authSrc, email and password. The name, birth date, zip and phone fields stay null.
     */
    public NewUser(LoginInfo loginInfo) {
        authSrc = loginInfo.authSource;
        email = loginInfo.email;
        password = loginInfo.password;
    }

    /** get full name as one string
     * @return string with full name; null if no name info. available (i.e. no such segment in the profile)
     */
    public String getUserFullName() {
        String val = null;
        // Returns null only when both names are null. An empty but non-null name still gives a
        // string: ("Ann", "") gives "Ann", and ("", "") gives "". The space is added only when
        // both parts are non-empty.
        if (firstName != null || lastName != null) {
            val = String.format("%s%s%s",
                    TextUtils.isEmpty(firstName) ? "" : firstName,
                    (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) ? " " : "",
                    TextUtils.isEmpty(lastName) ? "" : lastName);
        }
        return val;
    }




}
