/*
 * Loads the navigation menu config, preferring a JSON copy saved in preferences and falling back
 * to the bundled left_nav_config raw resource. loadNavMenuConfig calls readFromPref first and uses
 * ConfigLoader whenever that result is missing or holds no items.
 */
package com.melvoto.android.core.config;

import android.content.Context;

import com.symenix.android.base.config.ConfigLoader;
import com.google.gson.Gson;
import com.melvoto.android.core.R;
import com.melvoto.android.core.db.PreferencesManager;

public class NavMenuConfigLoader {

    public static NavMenuConfig loadNavMenuConfig(Context ctx) {
        NavMenuConfig menuConfig = null;
        try {
            // Any exception while reading or parsing the stored value leaves menuConfig null, so
            // the resource fallback takes over.
            menuConfig = readFromPref();
        } catch (Exception e) {
        }

        // A stored config with a null or empty item array counts as absent.
        if (menuConfig == null || menuConfig.getMenuItems() == null || menuConfig.getMenuItems().length == 0) {
            menuConfig = ConfigLoader.getConfigObject(ctx, R.raw.left_nav_config, NavMenuConfig.class);
        }

        return menuConfig;
    }

    private static NavMenuConfig readFromPref() {
        String PREF_TABLE_NAME = "NavMenuConfig";
        // The preferences table and the key inside it are both named NavMenuConfig.
        String strMenu = PreferencesManager.Instance.retrieveValue(String.class, PREF_TABLE_NAME, PREF_TABLE_NAME, null);
        NavMenuConfig menu = new Gson().fromJson(strMenu, NavMenuConfig.class);
        return menu;
    }
}
