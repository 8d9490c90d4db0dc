package com.melvoto.android.core.bll;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;

/**
 * Asks for the runtime permissions (Android 6 and later) that some screens need. The answer is
 * delivered to the activity's onRequestPermissionsResult.
 */
public enum PermissionHelper {
	Instance;

	private static final int REQUEST_CAMERA = 0;
	private static final int REQUEST_LOCATION = 2;
	private static final int REQUEST_CONTACT = 3;

	private final String mLogTag = "PERMISSION_HELPER";

	/**
	 * Camera, for the QR code scanner.
	 * @param neverAskAgain True once the user has told the system not to ask again; the user is
	 *                      then offered the app's settings screen, the only place left to allow it.
	 */
	public void onRequestCameraPermission(Activity activity, boolean neverAskAgain) {
		requestPermission(activity, Manifest.permission.CAMERA, REQUEST_CAMERA, neverAskAgain);
	}

	/**
	 * Fine location, for geo fence targeting.
	 */
	public void onRequestLocationPermission(Activity activity, boolean neverAskAgain) {
		requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION, neverAskAgain);
	}

	/**
	 * Phone state, which the venue messaging SDK needs to identify the device; MainActivity handles
	 * its READ_PHONE_STATE result.
	 */
	public void onRequestContactPermission(Activity activity, boolean neverAskAgain) {
		requestPermission(activity, Manifest.permission.READ_PHONE_STATE, REQUEST_CONTACT, neverAskAgain);
	}

	private void requestPermission(final Activity activity, String permission, int requestCode, boolean neverAskAgain) {
		if (neverAskAgain) {
			// The system will not show its prompt again, so explain and offer the settings screen
			new AlertDialog.Builder(activity)
					.setMessage(R.string.permission_settings_msg)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openAppSettings(activity);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		}
		else {
			Logger.d(mLogTag, String.format("Requesting permission %s", permission));
			ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
		}
	}

	private void openAppSettings(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
		try {
			activity.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			Logger.logException(mLogTag, e);
		}
	}
}
