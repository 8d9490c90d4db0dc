/*
 * Places on screen where an ad may be shown.
 */
package com.melvoto.android.core.interfaces;

public enum AdPosition {
	Top,
	Bottom,
	InFeed,
	FullScreen;
}
