/*
 * Enumerates content model kinds, each with a fixed view type number from 0 to 19, plus Unknown at
 * 200. Two lookups map numbers back to constants: fromViewType reverses the fixed numbers, while
 * fromInt matches a model id against ids stored in Config under numeric keys.
 */
package com.melvoto.android.core.ui;

import com.symenix.android.base.config.Config;

public enum ModelType {
    Ad(0),
    Camera(1),
    Gallery(2),
    LiveScoreboardBasketball(3),
    MapInfoPOI(4),
    OutOfTownScoreboard(5),
    SeatingChart(6),
    WatchLocation(7),
    Restaurant(8),
    Chef(9),
    Exhibitor(10),
    Event(11),
    Recipe(12),
    Designer(13),
    DesignerEvent(14),
    ContentBlock(15),
    NativeAd(16),
    Talent(17),
    Attraction(18),
    FoodAndDrink(19),
    Unknown(200);

    private int mViewType;

    private ModelType(int type) { mViewType = type; }

    public int getViewType() { return mViewType; }

    /**
     * Inverse of getViewType for 0 through 19; any other number, including Unknown's own 200,
     * falls to default and still returns Unknown.
     */
    public static ModelType fromViewType(int val) {
        switch (val) {
            case 0:
                return Ad;
            case 1:
                return Camera;
            case 2:
                return Gallery;
            case 3:
                return LiveScoreboardBasketball;
            case 4:
                return MapInfoPOI;
            case 5:
                return OutOfTownScoreboard;
            case 6:
                return SeatingChart;
            case 7:
                return WatchLocation;
            case 8:
                return Restaurant;
            case 9:
                return Chef;
            case 10:
                return Exhibitor;
            case 11:
                return Event;
            case 12:
                return Recipe;
            case 13:
                return Designer;
            case 14:
                return DesignerEvent;
            case 15:
                return ContentBlock;
            case 16:
                return NativeAd;
            case 17:
                return Talent;
            case 18:
                return Attraction;
            case 19:
                return FoodAndDrink;
            default:
                return Unknown;
        }
    }

    /**
     * Compares val against each configured id in turn and returns the first match, so if two keys
     * hold the same id the earlier one in this chain wins. Talent, Attraction and FoodAndDrink are
     * never returned here. Each comparison reads Config again, so changed config values take
     * effect on the next call.
     */
    public static ModelType fromInt(int val) {
        return getModelDefVal(6) == val ? ModelType.ContentBlock
                    : getModelDefVal(7) == val ? ModelType.Gallery
                    : getModelDefVal(43) == val ? ModelType.Restaurant
                    : getModelDefVal(44) == val ? ModelType.Chef
                    : getModelDefVal(57) == val ? ModelType.Designer
                    : getModelDefVal(56) == val ? ModelType.DesignerEvent
                    : getModelDefVal(46) == val ? ModelType.Exhibitor
                    : getModelDefVal(47) == val ? ModelType.Event
                    : getModelDefVal(45) == val ? ModelType.Recipe
                    : getModelDefVal(38) == val ? ModelType.NativeAd
                    : getModelDefVal(11) == val ? ModelType.Ad
                    : getModelDefVal(9) == val ? ModelType.Camera
                    : getModelDefVal(10) == val ? ModelType.LiveScoreboardBasketball
                    : getModelDefVal(13) == val ? ModelType.MapInfoPOI
                    : getModelDefVal(12) == val ? ModelType.OutOfTownScoreboard
                    : getModelDefVal(14) == val ? ModelType.SeatingChart
                    : getModelDefVal(8) == val ? ModelType.WatchLocation
                    : ModelType.Unknown;
    }

    /**
     * Returns 0 when getConfigIntVal throws NumberFormatException. Because 0 is compared like any
     * other id, a val of 0 with key 6 failing to parse makes fromInt return ContentBlock.
     */
    private static int getModelDefVal(int modelDefType) {
        int val = 0;

        try {
            val = Config.Instance.getConfigIntVal(modelDefType);
        }
        catch (NumberFormatException ignore) {}

        return val;
    }
}
