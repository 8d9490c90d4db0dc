/*
 * Integer codes for whether the user is logged out, logged in or anonymous.
 */
package com.melvoto.android.core.interfaces;

public interface LoginState {
	public static final int LoggedOut = 0;
	public static final int LoggedIn = 1;
	public static final int Anonymous = 2;
}
