/*
 * Starts GeoService on each broadcast it receives; onReceive never checks the incoming intent's
 * action or extras, so every delivered broadcast triggers it.
 */
package com.melvoto.android.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvoto.android.core.services.GeoService;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent myIntent = new Intent(context, GeoService.class);
        context.startService(myIntent);
    }
}
