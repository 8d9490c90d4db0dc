/*
 * Stand-in for Appetize's AppetizeBeaconManager (payment SDK, Bluetooth beacon). Not the maker's
 * code: no beacon can be had here, so the device is always unsupported and every call tells the
 * handler so.
 */
package com.appetizeapp.android.beacons;

import android.content.Context;

public class AppetizeBeaconManager
{
    /** What the manager tells its caller. */
    public interface BeaconHandler
    {
        void onStartAdvertising();

        void onStopAdvertising();

        void onUnsupportedDevice();

        void onDisabledBluetooth();

        void onFailure(String pMessage);
    }

    private static final AppetizeBeaconManager sInstance = new AppetizeBeaconManager();

    private AppetizeBeaconManager()
    {
    }

    public static AppetizeBeaconManager getInstance(Context pContext)
    {
        return sInstance;
    }

    public boolean isBeaconSupported(BeaconHandler pHandler)
    {
        pHandler.onUnsupportedDevice();
        return false;
    }

    public boolean isBluetoothEnabled(BeaconHandler pHandler)
    {
        pHandler.onUnsupportedDevice();
        return false;
    }

    public void startBeacon(BeaconHandler pHandler)
    {
        pHandler.onUnsupportedDevice();
    }

    public void stopBeacon(BeaconHandler pHandler)
    {
        pHandler.onUnsupportedDevice();
    }
}
