package com.melvoto.android.core.bll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.app.CoreApplication;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Watches the device's network connection. Each connectivity change re-checks whether the device
 * is on the venue Wi-Fi (config 21 VenueSSID) and is sent on as a local WIFI_UPDATE broadcast, so
 * that the feeds can re-read their targets (TargetHelper).
 */
public enum NetworkManager {
	Instance;

	/**
	 * Built when the enum loads, so CoreApplication must already exist.
	 */
	public static final String WIFI_UPDATE = CoreApplication.getInstance().getAppPackageName() + ".WIFI_UPDATE";

	private final String mLogTag = "NETWORK_MGR";
	private Context mAppContext;
	private BroadcastReceiver mConnectivityReceiver;
	private boolean mOnVenueWifi;

	/**
	 * Registers for connectivity changes for the life of the process.
	 */
	public void initialize(Context context) {
		mAppContext = context.getApplicationContext();
		mOnVenueWifi = checkVenueWifi();

		mConnectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				mOnVenueWifi = checkVenueWifi();
				Logger.d(mLogTag, String.format("Connectivity changed. On venue Wi-Fi: %b", mOnVenueWifi));
				CoreApplication.getInstance().localBroadcast(new Intent(WIFI_UPDATE));
			}
		};
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// From Android 13 a receiver says whether other apps may send to it; system broadcasts
		// still arrive.
		if (Build.VERSION.SDK_INT >= 33) {
			mAppContext.registerReceiver(mConnectivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			mAppContext.registerReceiver(mConnectivityReceiver, filter);
		}
	}

	/**
	 * True while the device is connected to the Wi-Fi network named by config 21. Always false when
	 * that value is empty.
	 */
	public boolean isOnVenueWifi() {
		return mOnVenueWifi;
	}

	/**
	 * The hardware address of the Wi-Fi interface (wlan0) as "AA:BB:CC:DD:EE:FF", or null when the
	 * device has none or does not tell it.
	 */
	public String getMACAddress() {
		String mac = null;
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] addr = "wlan0".equalsIgnoreCase(ni.getName()) ? ni.getHardwareAddress() : null;
				if (addr != null && addr.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (byte b : addr) {
						if (sb.length() > 0)
							sb.append(':');
						sb.append(String.format("%02X", b));
					}
					mac = sb.toString();
					break;
				}
			}
		}
		catch (Exception e) {
			Logger.e(mLogTag, "Exception reading the MAC address");
		}
		return mac;
	}

	private boolean checkVenueWifi() {
		String venueSsid = Config.Instance.getConfigStrVal(ConfigValue.VenueSSID);
		if (TextUtils.isEmpty(venueSsid) || mAppContext == null) {
			return false;
		}
		try {
			WifiManager wifi = (WifiManager) mAppContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = (wifi == null) ? null : wifi.getConnectionInfo();
			// The SSID comes in double quotes when it is valid UTF-8
			String ssid = (info == null) ? null : info.getSSID();
			return ssid != null && venueSsid.equals(ssid.replace("\"", ""));
		}
		catch (SecurityException e) {
			Logger.e(mLogTag, "No permission to read the Wi-Fi state");
			return false;
		}
	}
}
