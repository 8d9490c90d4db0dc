/*
 * Extends BaseConfig with one array of raw int feed group types; the getter returns that array
 * itself, possibly null.
 */
package com.melvoto.android.core.config.fragment;

import com.melvoto.android.core.config.BaseConfig;

public class GenericFeedList1FragmentConfig extends BaseConfig {
    private int feedGroupTypes[] = null;

    public GenericFeedList1FragmentConfig() {
        super();
    }

    public int[]getFeedGroupTypes() {
        return feedGroupTypes;
    }
}
