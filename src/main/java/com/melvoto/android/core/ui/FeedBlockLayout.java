/*
 * Feed block layout kinds and how each maps to an Android layout resource.
 */
package com.melvoto.android.core.ui;

import com.melvoto.android.core.R;

public enum FeedBlockLayout { Standard,Html,Hero,Tweet, ArticleLeft, ArticleRight, VideoLeft, VideoRight, GalleryLeft, GalleryRight,Exhibitor,Event,Restaurant,Chef,Recipe,Ad,NativeAd,Designer,DesignerEvent;

    /**
     * Constants without a case, such as Exhibitor, Event, Restaurant, Chef, Recipe, Ad, Designer
     * and DesignerEvent, keep the standard layout set before the switch, as do Standard, Tweet,
     * both Video kinds and Hero. Both Gallery kinds share one gallery layout. A null type throws
     * NullPointerException at the switch.
     */
    public static int getLayoutFromType(FeedBlockLayout type) {
        int layoutResId = R.layout.feed_json_block_standard;
        switch (type) {
            case Standard:
            case Tweet:
            case VideoLeft:
            case VideoRight:
                layoutResId = R.layout.feed_json_block_standard;
                break;
            case Html:
                layoutResId = R.layout.feed_jsonhtml_list_row;
                break;
            case Hero:
                layoutResId = R.layout.feed_json_block_standard;
                break;
            case ArticleLeft:
                layoutResId = R.layout.feed_json_block_article_left;
                break;
            case ArticleRight:
                layoutResId = R.layout.feed_json_block_article_right;
                break;
            case GalleryLeft:
            case GalleryRight:
                layoutResId = R.layout.feed_json_block_gallery;
                break;
            case NativeAd:
                layoutResId = R.layout.feed_json_block_native_ad;
                break;
        }

        return layoutResId;
    }
}
