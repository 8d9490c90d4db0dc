package com.melvoto.android.core.interfaces;

/**
 * Implemented by activities that receive the Twitter sign-in callback. The URL is the one Twitter
 * redirects to after the user authorizes the app.
 */
public interface TwitterCallback {
	String getTwitterCallbackUrl();
}
