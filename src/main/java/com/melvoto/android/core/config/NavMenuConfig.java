/*
 * Holds the navigation menu items on top of BaseConfig's version and type; NavMenuConfigLoader
 * fills it from stored JSON or a bundled resource.
 */
package com.melvoto.android.core.config;

import com.melvoto.android.core.ui.NavMenuItem;

public class NavMenuConfig extends BaseConfig {
    /**
     * Gson matches fields by their exact names, so the stored JSON key must be MenuItems with this
     * capitalisation.
     */
    private NavMenuItem[] MenuItems;

    public NavMenuConfig() {
        super();
    }
    public NavMenuItem[] getMenuItems() {
        return MenuItems;
    }
}
