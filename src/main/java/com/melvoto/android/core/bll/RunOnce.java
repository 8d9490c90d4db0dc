package com.melvoto.android.core.bll;

import com.melvoto.android.core.db.PreferencesManager;

/**
 * Each constant is one bit of a single int stored under "run_once", so ids must be distinct powers
 * of two. Example: stored 5 means NotificationsPrompt (1) and MyShowLoginPrompt (4) have run.
 */
public enum RunOnce {
	NotificationsPrompt(1), GeoLocationsPrompt(2), MyShowLoginPrompt(4);

    private final static String mPrefFile = "Settings";
    private final static String PREF_KEY_RUN_ONCE = "run_once";
	private final int id;
	/**
	 * -1 means "not read yet". After the first read, the cached value is used and every save
	 * overwrites it.
	 */
	private static int mValue = -1; // save it once read from persistent store to reduce trips to the persistent store.

	RunOnce(int id) {this.id = id;}

	public boolean hasRun() {
		return (getId() & getValue())==getId();
	}

	public void setHasRun() {
		saveValue(getId() | getValue());
	}

	public void resetHasRun() {
		saveValue((~getId()) & getValue());
	}

	private int getId() {
		return id;
	}

    private static synchronized int getValue() {
		// Initialize the value on first use. Save it once read from persistent store to reduce trips to the persistent store.
		if (mValue == -1) {
			mValue = PreferencesManager.Instance.retrieveValue(Integer.class, mPrefFile, PREF_KEY_RUN_ONCE, Integer.valueOf(0));
		}
		return mValue == -1 ? 0 : mValue;
	}

	private static synchronized void saveValue(int value){
		mValue = value;
		PreferencesManager.Instance.storeKeyValue(Integer.class, mPrefFile, PREF_KEY_RUN_ONCE, mValue);
	}
}
