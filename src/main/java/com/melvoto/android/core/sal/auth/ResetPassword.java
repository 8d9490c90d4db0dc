/*
 * Carries only the email address for a password reset request.
 */
package com.melvoto.android.core.sal.auth;

public class ResetPassword {
    public String email;
}
