/*
 * Action strings for game events, each prefixed with the running app's package name so they are
 * scoped to this app, plus extra keys for event details.
 */
package com.melvoto.android.core.interfaces;

import com.melvoto.android.core.app.CoreApplication;

public interface AppEvent {
	/**
	 * Computed when the interface is first initialized, so CoreApplication.getInstance() must
	 * already be available; these are not compile-time constants.
	 */
	public static final String GAME_START = CoreApplication.getInstance().getAppPackageName() + ".GAME_START";
	public static final String GAME_END = CoreApplication.getInstance().getAppPackageName() + ".GAME_END";
	public static final String PERIOD_START = CoreApplication.getInstance().getAppPackageName() + ".PERIOD_START";
	public static final String PERIOD_END = CoreApplication.getInstance().getAppPackageName() + ".PERIOD_END";
	public static final String SCORE_CHANGE = CoreApplication.getInstance().getAppPackageName() + ".SCORE_CHANGE";

	public static final String EXTRA_EVENT_ID = "EventID";
	public static final String EXTRA_EVENT_NAME = "EventName";
}
