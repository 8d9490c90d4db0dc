package com.symenix.android.sports.app;

import android.content.Intent;
import android.net.Uri;

import com.symenix.android.sports.activity.SportsMainActivity;
import com.melvoto.android.core.app.CoreApplication;
import com.urbanairship.push.PushMessage;

public class SportsCoreApplication extends CoreApplication {

    @Override
    public Class getMainActivity() {
        return SportsMainActivity.class;
    }

    /**
     * Opens the main screen on the news feed, with the push's values as extras; the feed opens the
     * item that the push names ("id") as a tap on it would. Until start-up is complete,
     * StartupActivity hands the push on once it is.
     */
    @Override
    public void onPushMessage(PushMessage pushMessage) {
        if (isInitialized() && isStartupComplete()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s://home", getAppScheme())), this, getMainActivity())
                    .putExtras(pushMessage.getPushBundle())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }
}
