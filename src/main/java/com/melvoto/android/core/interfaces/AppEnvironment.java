/*
 * Integer codes for the environment the app runs against; QA is numbered after production.
 */
package com.melvoto.android.core.interfaces;

public interface AppEnvironment {
	public static final int DEVELOPMENT = 1;
    public static final int DEMO = 2;
	public static final int STAGING = 3;
	public static final int PRODUCTION = 4;
	public static final int QA = 5;

}
