package com.melvoto.android.core.utils;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.melvoto.android.core.bll.GeoManager;
import com.melvoto.android.core.bll.NetworkManager;

/**
 * Builds the content targets of this device: the geo fence ids the user is inside (GeoManager,
 * most recent first) and, while the device is on the venue Wi-Fi (config 21 VenueSSID), the venue's
 * target (config 20 DefaultTargetID). GeoManager.GEO_UPDATE and NetworkManager.WIFI_UPDATE tell
 * when these may have changed.
 */
public class TargetHelper {

	/**
	 * Never null: an empty stack when there is no target.
	 */
	public static GeoManager.GeoStack getTargets() {
		GeoManager.GeoStack targets = GeoManager.Instance.getGeoTargets();
		if (targets == null) {
			targets = GeoManager.Instance.createGeoStack();
		}

		long venueTarget = Config.Instance.getConfigLongVal(ConfigValue.DefaultTargetID);
		if (venueTarget > 0 && NetworkManager.Instance.isOnVenueWifi() && !targets.contains(venueTarget)) {
			// Bottom of the stack, so it comes after the geo fence ids
			targets.add(0, venueTarget);
		}
		return targets;
	}

	/**
	 * The targets as a comma-separated list, e.g. "9,3", or "" when there is none.
	 */
	public static String getTargetsCSV() {
		return getTargets().toString();
	}
}
