/*
 * Holds one navigation menu entry as filled from JSON: display text, images, a target or web link,
 * visibility states and optional nested tiles. The raw style string is turned into a
 * NavMenuItemStyle on every call to getStyle, and isDivider and isFooter build on that result.
 */
package com.melvoto.android.core.ui;

public class NavMenuItem {
    /**
     * Style strings recognized in the JSON, matched ignoring case.
     */
    private static final String TILED_ITEM = "tiled_item";
    private static final String SIMPLE_ITEM = "simple_item";
    private static final String SIMPLE_HEADER = "simple_header";
    private static final String HIGHLIGHTED_HEADER = "highlighted_header";
    private static final String LARGE_HEADER = "large_header";
    private static final String BRANDING_HEADER = "branding_header";
    private static final String SIMPLE_FOOTER = "simple_footer";
    private static final String STYLE_IMAGE_BUTTON = "image_button";
    private static final String SIMPLE_HEADER_DIVIDER = "simple_header_divider";
    private static final String SIMPLE_ITEM_DIVIDER = "simple_item_divider";

    // Json Members
    public String imageResId;
    public String imageResId2;
    public String type;
    public String title;
    public String subtitle;
    public String target;
    public String weblink;
    public String webtitle;
    public boolean loginGate;
    public String[] visible_states;
    public boolean noFork;
    private String style;
    private NavMenuItem[] tiles;

    /**
     * Returns the tiles array itself, so callers that change it change this item.
     */
    public NavMenuItem[] getTiles() { return tiles; }

    /**
     * Checks each known string in turn, ignoring case; a null or unknown style gives None because
     * equalsIgnoreCase returns false for null. For example "Simple_Footer" yields SimpleFooter.
     */
    public NavMenuItemStyle getStyle() {
        return TILED_ITEM.equalsIgnoreCase(style) ? NavMenuItemStyle.TiledItem
                : SIMPLE_ITEM.equalsIgnoreCase(style) ? NavMenuItemStyle.SimpleItem
                : SIMPLE_HEADER.equalsIgnoreCase(style) ? NavMenuItemStyle.SimpleHeader
                : HIGHLIGHTED_HEADER.equalsIgnoreCase(style) ? NavMenuItemStyle.HighlightedHeader
                : LARGE_HEADER.equalsIgnoreCase(style) ? NavMenuItemStyle.LargeHeader
                : BRANDING_HEADER.equalsIgnoreCase(style) ? NavMenuItemStyle.BrandingHeader
                : SIMPLE_FOOTER.equalsIgnoreCase(style) ? NavMenuItemStyle.SimpleFooter
                : SIMPLE_HEADER_DIVIDER.equalsIgnoreCase(style) ? NavMenuItemStyle.SimpleHeaderDivider
                : SIMPLE_ITEM_DIVIDER.equalsIgnoreCase(style) ? NavMenuItemStyle.SimpleItemDivider
                : STYLE_IMAGE_BUTTON.equalsIgnoreCase(style) ? NavMenuItemStyle.ImageButton
                : NavMenuItemStyle.None;
    }

    /**
     * Both header and item dividers count, and the style is parsed again from the string on each
     * call.
     */
    public boolean isDivider() {
        NavMenuItemStyle style = getStyle();
        return style == NavMenuItemStyle.SimpleHeaderDivider || style == NavMenuItemStyle.SimpleItemDivider;
    }

    public boolean isFooter() {
        return getStyle() == NavMenuItemStyle.SimpleFooter;
    }

    /**
     * Parsed style values; None covers missing or unrecognized style strings.
     */
    public enum NavMenuItemStyle {
        None,
        SimpleHeader,
        LargeHeader,
        HighlightedHeader,
        BrandingHeader,
        SimpleItem,
        SimpleFooter,
        ImageButton,
        SimpleHeaderDivider,
        SimpleItemDivider,
        TiledItem,
    }
}
