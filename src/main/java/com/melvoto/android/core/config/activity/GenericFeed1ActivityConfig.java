package com.melvoto.android.core.config.activity;

/**
 * Config of GenericFeed1Activity (raw activity_generic_feed_1). Adds no fields to
 * ActivityBaseConfig; type 5 hosts EventFeedListFragment, any other type GenericFeedList1Fragment.
 */
public class GenericFeed1ActivityConfig extends ActivityBaseConfig {
}
