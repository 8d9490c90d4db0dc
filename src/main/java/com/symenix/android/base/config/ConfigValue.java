/*
 * Maps each configuration setting name to the integer id under which Config stores its value, so
 * code looks a setting up with Config.Instance.getConfigStrVal or one of the typed getters. Fields
 * of an interface are implicitly public, static and final, so each is a compile-time constant. Ids
 * are grouped in numeric blocks by area. Each must equal the id of the config entry it reads,
 * since readConfigValue keys the stored string by that entry id.
 */
package com.symenix.android.base.config;

/*===========================================================================
Mapping of id to actual configuration value
===========================================================================*/
public interface ConfigValue 
{
    //Publisher app specific values
    final int AppName = 1;
    final int DestinationID = 2;
    final int ChannelID = 3;
    final int SegmentIOWriteKey = 4;
    final int AppScheme = 5;
    
    //Development
    final int DeveloperMode = 201;
    /**
     * Declared after 201 though its value is lower; declaration order has no effect, because
     * lookups go only by the numeric value.
     */
    final int AppEnvironment = 200;
    final int AppConfigVersion = 500;
    
    //MODULES - Click behavior for each content blocks
    final int ModelDef_ContentBlock = 6;
    final int ModelDef_Gallery = 7;
    final int ModelDef_WatchLocation = 8;
    final int ModelDef_Camera = 9;
    final int ModelDef_LiveScoreboardBasketball = 10;
    final int ModelDef_Ad = 11;
    final int ModelDef_OutOfTownScoreboard = 12;
    final int ModelDef_MapInfoPOI = 13;
    final int ModelDef_SeatingChart = 14;
    
    //Arena Map
    final int ArenaMapLatitude = 15;
    /**
     * Values are kept as strings; read through getConfigDoubleVal, a stored "14.5" becomes 14.5,
     * while an id with no stored value yields null and Double.parseDouble then throws.
     */
    final int ArenaMapLongitude = 16;
    final int ArenaMapZoom = 17;
    
    //Stats
    final int SportType = 18;
    final int StatsTeamName = 19;
    final int DefaultTargetID = 20;
    final int VenueSSID = 21;
    
    //Other
    final int CheckinMapZoom = 22;
    final int TwitterConsumerKey = 23;
    final int TwitterConsumerSecret = 24;
    final int InstagramClientID = 25;
    
    //Policies
    final int TermsOfServiceURL = 26;
    final int PrivacyPolicyURL = 27;
    
    //Flurry
    final int FlurryAPIKey = 28;
    
    //Urban Airship - Development
    final int UrbanAirshipDevelopmentAppKey = 29;
    final int UrbanAirshipDevelopmentAppSecret = 30;
    final int UrbanAirshipDevelopmentLogLevel = 31;
    
    //Urban Airship - Production
    final int UrbanAirshipProductionAppKey = 32;
    /**
     * Development and production settings have separate ids, so both sets sit in the map at once;
     * the environment override in readConfigValue chooses a value per entry, not between these
     * ids.
     */
    final int UrbanAirshipProductionAppSecret = 33;
    final int UrbanAirshipProductionLogLevel = 34;
    
    //Urban Airship - Misc
    final int UrbanAirshipMinSdkVersion = 35;
    final int UrbanAirshipGCMSender = 36;
    /**
     * Flags like this are stored as text; through getConfigBoolVal only "true", in any letter
     * case, reads as true, and a missing or other value reads as false.
     */
    final int UrbanAirshipInProduction = 37;
    
    //Hopscotch
    final int NativeAdFeedBlockModelDef = 38;
    final int GimbalAPIKey = 39;
    final int LemonMobileAPIKey = 40;
    final int LemonMobilePassword = 41;
    final int LemonMobileDeveloperMode = 42;
    final int ModelDef_Restaurant = 43;
    final int ModelDef_Chef = 44;
    final int ModelDef_Recipe = 45;
    final int ModelDef_Exhibitor = 46;
    final int ModelDef_Event = 47;
    
    //Common formats
    final int US_Date_Format = 48;
    
    //Appetize
    final int AppetizeAPIKey = 49;
    final int AppetizeVenueId = 50;
    final int AppetizeSourceServerParam = 51;
    final int AppetizeEnableLogs = 52;
    final int AppetizeUsingStagingAPI = 53;
    
    final int EventScheduleTimeZone = 54;
    final int DisplayTimeZone = 55;
    
    final int ModelDef_DesignerEvent = 56;
    final int ModelDef_Designer = 57;
    final int Venue_Grid_Mode = 58;
    final int Startup_Animation_Enabled = 59;
    final int LockedTabbar = 60;
    final int UseViewPortFromHTMLScale = 61;
    final int UrlToBeOpenedInExternalBrowser = 62;
    final int LocaleRegion = 63;
    final int LocaleLanguage = 64;
    final int GoogleAnalytics = 65;
    final int BuyTicketsUrl = 66;
    
    //Core Services Endpoints
    final int FeedSvcUrl = 101;
    /**
     * Endpoint ids occupy 101 to 112; this block and the others leave gaps, so a new id should
     * take a free value, as a repeated value would make two names read the same stored entry.
     */
    final int ConfigSvcUrl = 102;
    final int AuthSvcUrl = 103;
    final int StatSvcUrl = 104;
    final int InstagramAuthUrl = 105;
    final int InstagramApiUrl = 106;
    final int RewardListSvcUrl = 107;
    final int RewardsSvcUrl = 108;
    final int AdSvcUrl = 109;
    final int AdReportingUrl = 110;
    final int UserSvcUrl = 111;
    final int ClientSvcUrl = 112;    
    
    //Feeds    
    final int NewsFeedDefaultPageSize = 202;
    final int SegmentIODebug = 203;
    final int SegmentIOFlushAt = 204;
    /**
     * Read through getConfigIntVal, a stored value must be a whole number in int range; "30" gives
     * 30, while "30.5" or a missing value makes Integer.parseInt throw NumberFormatException.
     */
    final int FeedAutoRefreshInterval = 205;
    final int GeoUpdateDelayIntervalMS = 206;
    final int SegmentsDefaultPageSize = 207;
    final int MyRewardsDefaultPageSize = 208;
    final int AdListDefaultPageSize = 209;
    final int GeoLocationServicesCheckIntervalMin = 210;
    final int EventSchedulePageSize = 211;
    final int CuisineFeedAutoRefreshInterval = 212;
    final int CuisineFeedPageSize = 213;
    final int LemonSDKGCMSenderID = 214; 
    
    //Native Ads
    final int NativeAdsSupported = 501;
    final int NativeAdFirstInFeedPos = 502;
    final int NativeAdInFeedFrequency = 503;
    final int NativeAdBannerDisplaySec = 504;
    final int NativeAdInFeedDisplaySec = 505;
    final int NativeAdFullScreenDisplaySec = 506;
    final int NativeAdsServerRefreshSec = 507;
    final int LiveVideoFeedUrl = 508;
    final int TeamStandingsClientSort = 509;
    final int FeedBlockImageHeight = 510;
    final int NewsFeedName = 511;
    final int SocialFeedName = 512;
    final int DisableLiveScorecard = 513;
    
    //UI specific
    final int NetworkImageAnimationSupported = 1101;
    final int HomeFeedImageAnimationSupported = 1100;
    final int GridNavbarNotScroll = 1016;
    
    //Feature supported
    final int FacebookLoginSupported = 1001;
    final int GoogleLoginSupported = 1002;
    final int CanBuyTicketsForHomeGames = 1003;
    final int CanBuyTicketsForAwayGames = 1004;
    final int PushNotificationsSupported = 1005;
    final int GeoLocationsSupported = 1008;
    final int MicroLocationsSupported = 1009;
    final int AnalyticsSupported = 1010;
    final int LemonMobileSupported = 1012;
    /**
     * Values loaded later by loadAppConfig replace any value already stored under the same id,
     * since SparseArray.put overwrites.
     */
    final int UserFavoritesSupported = 1017;
    
    //Setting
    final int SettingsLearnSectionEnabled = 1007;
    final int EditProfile = 1015;

    //UI specific
    final int CircularImageAnimationSupported = 1102;

    //Other supported features
    final int LoginOnDemand = 1000;
    final int ConnectionsSupported = 1006;
    final int SegmentIOSupported = 1011;
    final int AppetizeSupported = 1013;
    final int UrbanAirshipPushSupported = 1014;
    
}
