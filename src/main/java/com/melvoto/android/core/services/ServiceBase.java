/*
 * Base service that makes sure CoreApplication is initialized before a subclass's onCreate
 * continues, calling initialize only when it has not already run.
 */
package com.melvoto.android.core.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melvoto.android.core.app.CoreApplication;

public class ServiceBase extends Service {

  public ServiceBase(){}

  @Override
  public void onCreate() {
    super.onCreate();
    if(!CoreApplication.getInstance().isInitialized()) {
      CoreApplication.getInstance().initialize();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

}
