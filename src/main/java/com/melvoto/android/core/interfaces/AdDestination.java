/*
 * Ad destinations, where toString returns the stored route string rather than the constant name,
 * so printing or concatenating a value yields that string.
 */
package com.melvoto.android.core.interfaces;

// Each destination maps to the string name used to route an ad
public enum AdDestination {
	/**
	 * Team and TeamSummary both map to "team", and NewsFeed maps to "MainFeed", so the route
	 * string does not always match the constant name.
	 */
	MyRewards("MyRewards"), NewsFeed("MainFeed"), RedeemPromo("RedeemPromo"), RewardHistory("RewardHistory"), Schedule("Schedule"), Team("team"), Calendar("Calendar"), SocialFeed("SocialFeed"), TeamSummary("team"),
	EventScheduleFeed("EventScheduleFeed"), ExhibitorFeed("ExhibitorFeed"), Exhibitor("Exhibitor"), Feature("Feature"),
	CuisineFeed("CuisineFeed"), RestaurantFeed("RestaurantFeed"), ChefFeed("ChefFeed"), RecipeFeed("RecipeFeed"), Event("Event"), Restaurant("Restaurant"), Chef("Chef"), Recipe("Recipe"),
	TeamRoster("Roster"), TeamLeaders("TeamLeaders"), TeamStats("TeamStats"), TeamStandings("Standings"),
	VenueInfo("VenueInfo"),
	DesignFeed("DesignFeed");

	private String strVal;
	
	AdDestination(String val) {
		strVal = val;
	}

	@Override
	public String toString() {
		return strVal;
	}
}
