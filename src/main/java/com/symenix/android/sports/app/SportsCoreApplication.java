package com.symenix.android.sports.app;

import com.symenix.android.sports.activity.SportsMainActivity;
import com.melvoto.android.core.app.CoreApplication;

public class SportsCoreApplication extends CoreApplication {

    @Override
    public Class getMainActivity() {
        return SportsMainActivity.class;
    }
}
