/*
 * Ad formats: banner, in-feed item or full-screen.
 */
package com.melvoto.android.core.interfaces;

public enum AdType {
	Banner, InFeed, FullScreen;
}
