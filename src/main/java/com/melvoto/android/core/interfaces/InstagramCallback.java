package com.melvoto.android.core.interfaces;

/**
 * Implemented by activities that receive the Instagram sign-in callback. The URL is the one
 * Instagram redirects to after the user authorizes the app.
 */
public interface InstagramCallback {
	String getInstagramCallbackUrl();
}
