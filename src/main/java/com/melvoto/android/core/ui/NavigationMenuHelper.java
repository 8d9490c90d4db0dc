/*
 * Builds the navigation drawer's item list from a loaded menu config and acts on item clicks.
 * loadMenuConfig must run before getMenuItems, and setDrawerLayout before handleItemClick, because
 * both read fields those calls set. getMenuItems filters the configured items by game state,
 * targets, login state and auth source through show, and marks some items as login-gated. A click
 * first tries executeCommand, then launchActivity, which may show a sign-in dialog through
 * ensureLogin instead of starting the screen. The drawer closes and analytics are recorded for
 * every item that either path handles.
 */
package com.melvoto.android.core.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.ErrorDialog;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.LoginState;
import com.melvoto.android.core.bll.GameStateManager;
import com.melvoto.android.core.bll.GeoManager;
import com.melvoto.android.core.config.NavMenuConfig;
import com.melvoto.android.core.config.NavMenuConfigLoader;
import com.melvoto.android.core.sal.stats.GameStatusType;
import com.melvoto.android.core.utils.TargetHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigationMenuHelper {

	private final String mLogTag = "NAV_MENU_HELPER";
	private NavMenuConfig mMenuConfig;
	private DrawerLayout mDrawerLayout;

	public NavigationMenuHelper() {
	}

	/**
	 * Items with no target are ignored. Because launchActivity always returns true, every click on
	 * an item with a target closes the drawer and reports analytics, even when no screen could be
	 * started.
	 */
	public void handleItemClick(Context context, NavMenuItem menuItem) {
		if (menuItem != null && !TextUtils.isEmpty(menuItem.target)) {
			if (executeCommand(context, menuItem) || launchActivity(context, menuItem)) {
				mDrawerLayout.closeDrawers();
				reportAnalytics(menuItem);
			}
		}
	}

	public void loadMenuConfig(Context context) {
		// Throws rather than leaving a null or empty config, so getMenuItems can loop over the
		// items without a null check.
		mMenuConfig = NavMenuConfigLoader.loadNavMenuConfig(context.getApplicationContext());
		if (mMenuConfig == null || mMenuConfig.getMenuItems() == null || mMenuConfig.getMenuItems().length == 0) {
			throw new IllegalArgumentException("Failed to load Navigation Menu config");
		}
	}

	public void setDrawerLayout(DrawerLayout drawerLayout) {
		mDrawerLayout = drawerLayout;
	}

	public List<NavMenuItem> getMenuItems(Context context) {

	    // Game state, login state, auth source and targets are read once per call and shared by
	    // every item's visibility check.
	    GameState gameState = GameState.fromGameStatus(GameStateManager.Instance.getGameStatus());
	    int loginState = AuthManager.Instance.getLoginState();
        int authSource = AuthManager.Instance.getAuthSource();

	    // Always empty here, so a "usersegment" condition passes only when its value is empty.
	    String userSegment = "";
	    List<NavMenuItem> menuList = new ArrayList<NavMenuItem>();
	    // Set when an item is hidden, so that a divider directly after it is dropped instead of
	    // being left dangling.
	    boolean skipDivider = false;

        GeoManager.GeoStack targetStack = TargetHelper.getTargets();

		for (NavMenuItem menuItem : mMenuConfig.getMenuItems()) {

	        if (skipDivider) {
	            skipDivider = false;
	            if (menuItem.isDivider())
	                continue;
	        }

	        // Footer items skip the visibility rules and are always added.
	        if (menuItem.isFooter()) {
	            // tweak footer item
	            try {
                    String versionName = CoreApplication.getInstance().getAppVersionName();
                    if(!TextUtils.isEmpty(versionName)) {
                        String version = context.getResources().getString(R.string.nav_menu_app_version_name);

                        // Only a format string containing %s gets the version substituted;
                        // otherwise the resource text is used as is.
                        if(version.contains("%s"))
                            version = String.format(version, versionName);
                        // This changes the config's own item, so the new title persists across
                        // later calls.
                        menuItem.title = version;
                    }
	            } catch (Exception e) {
	                // nothing to do
	            }
	            menuList.add(menuItem);
	        } else {
    	        // add this menu item if its visibility state evaluates to 'true'
    	        if (menuItem.visible_states == null || menuItem.visible_states.length == 0)
    	        {
    	            menuList.add(menuItem);
    	        }
    	        else
    	        {
    	            // The entries are ORed: the first one that passes adds the item. If none pass,
    	            // the last iteration arms skipDivider. For example, with
    	            // ["gamestate:LiveGame", "gamestate:PostGame"] and a post-game state, the
    	            // first returns 0 and the second returns 1.
    	            for(int i = 0; i < menuItem.visible_states.length; i++) {
    	                int res = show(menuItem.visible_states[i], gameState, userSegment, targetStack, loginState, authSource);
    	                if ( res > 0) {
    	                    // A result of 2 means a login or auth condition was part of the
    	                    // passing entry, so clicking the item later goes through ensureLogin.
    	                    menuItem.loginGate = (res == 2);
    	                    menuList.add(menuItem);
    	                    break;
    	                } else if (i + 1 == menuItem.visible_states.length) {
    	                    skipDivider = true;
    	                }
    	            }
    	        }
	        }
		}
		return menuList;
	}

	/**
	 * Returns true for a "LaunchApp" type or a "close_nav" target, so launchActivity is skipped. A
	 * "close_nav" item does nothing except let handleItemClick close the drawer.
	 */
	private boolean executeCommand(Context context, NavMenuItem menuItem) {
		boolean isHandled = false;
		if (!TextUtils.isEmpty(menuItem.type) && menuItem.type.equalsIgnoreCase("LaunchApp")) {

			boolean directToPlayStore = false;
			try {
				// The target of a "LaunchApp" item is a package name. A null launch intent means
				// no launchable app is installed, so the item's weblink is opened instead.
				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(menuItem.target);
				if (launchIntent == null) {
					directToPlayStore = true;
					Logger.e(mLogTag, String.format("Error obtaining a application launch intent for target:%s.", menuItem.target));
				} else {
					context.startActivity(launchIntent);
				}
			} catch (ActivityNotFoundException anf) {
				directToPlayStore = true;
				Logger.e(mLogTag, String.format("Unable to launch application target:%s.", menuItem.target));
				Logger.logException(mLogTag, anf);
			} catch (Exception e) {
				// Other failures are only logged and do not fall back to the weblink.
				Logger.logException(mLogTag, e);
			}

			if (directToPlayStore) {
				if (TextUtils.isEmpty(menuItem.weblink)) {
					Logger.d(mLogTag, "Cannot direct to app's Google play store page as web link is empty");
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(menuItem.weblink));
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Logger.e(mLogTag, String.format("Unable to direct to play store:%s.", menuItem.weblink));
					}
				}
			}
			// A "LaunchApp" item counts as handled even when both the launch and the weblink fail.
			isHandled = true;
		} else if (menuItem.target.compareToIgnoreCase("close_nav") == 0) {
			isHandled = true;
		}
		return isHandled;
	}

	private boolean launchActivity(Context context, NavMenuItem menuItem) {

		Intent clickedTabIntent = new Intent(Intent.ACTION_VIEW);
		// The target is used as a view URI. ensureLogin later relies on this data being set when
		// it reads the URI.
		clickedTabIntent.setData(Uri.parse(menuItem.target));
		clickedTabIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		clickedTabIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		if (!TextUtils.isEmpty(menuItem.title)) {
			clickedTabIntent.putExtra("TITLE", menuItem.title);
		}

		if (!TextUtils.isEmpty(menuItem.type)) {
			clickedTabIntent.putExtra("data", menuItem.type);
		}

		if (!TextUtils.isEmpty(menuItem.weblink)) {
			clickedTabIntent.putExtra("WEBLINK", menuItem.weblink);
			clickedTabIntent.putExtra("WEBFORK", menuItem.noFork);
		}

		if (!TextUtils.isEmpty(menuItem.target) && menuItem.target.contains("tab_webview")) {
			clickedTabIntent.putExtra("WEBFORK", menuItem.noFork);
		}

		try {
		    // The screen is started only when the item is not gated or the login state returned by
		    // ensureLogin is 1. Otherwise the sign-in dialog's positive button hands this intent
		    // on as "nextintent".
		    boolean needtologin = menuItem.loginGate && ((1 == ensureLogin(context, clickedTabIntent)) ? false : true);
		    if (!needtologin)
		        context.startActivity(clickedTabIntent);
		} catch (android.content.ActivityNotFoundException e) {
			Logger.w(mLogTag, "Target (" + menuItem.target + ") could not be handled by any activity");
		}
		// Always true, so this is the last fallback in handleItemClick.
		return true;
	}

	private void reportAnalytics(NavMenuItem menuItem) {
		// report analytics
		if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
			Map<AnalyticsEventProperty, String> analyticsMap = new HashMap<AnalyticsEventProperty, String>();
			if (!TextUtils.isEmpty(menuItem.title)) {
				analyticsMap.put(AnalyticsEventProperty.itemName, menuItem.title);
			}
			AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_NAV_CLICK, analyticsMap);
		}
	}

    /**
     * Evaluates one visibility expression made of "key:value" conditions joined by "&&", all of
     * which must pass. Returns 0 when hidden, 1 when shown, and 2 when shown with a loginstate or
     * authsource condition present. For example, "gamestate:LiveGame&&loginstate:1" gives 2 during
     * a live game when loginState is 1. An empty expression, a condition without exactly one
     * colon, or a non-numeric number gives 0. Unknown keys are ignored.
     */
    private int show(String visibleState, GameState gameState, String userSegment, GeoManager.GeoStack targetStack, int loginState, int authSource) {
        boolean checkloginGate = false;

        if (!TextUtils.isEmpty(visibleState)) {
            String[] andGroup = visibleState.split("&&");
            for (String condition : andGroup) {
                String[] keyVal = condition.split(":");

                if (keyVal.length == 2) {
                    try {
                        if ("gamestate".equalsIgnoreCase(keyVal[0])) {
                            if (!gameState.toString().equalsIgnoreCase(keyVal[1]))
                                return 0;
                        } else if ("target".equalsIgnoreCase(keyVal[0])) {
                            if (!targetStack.contains(Long.valueOf(keyVal[1])))
                                return 0;
                        } else if ("usersegment".equalsIgnoreCase(keyVal[0])) {
                            if (!userSegment.equalsIgnoreCase(keyVal[1]))
                                return 0;
                        } else if ("loginstate".equalsIgnoreCase(keyVal[0])) {
                            // The assignment inside the condition flags the gate whenever this key
                            // appears, before the value is compared.
                            if ( (checkloginGate = true) && !(Integer.valueOf(keyVal[1]) == loginState))
                                return 0;
                        } else if ("authsource".equalsIgnoreCase(keyVal[0])) {
                            if ( (checkloginGate = true) && !(Integer.valueOf(keyVal[1]) == authSource) )
                                return 0;
                        }
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                } else {
                    return 0;
                }
            }
        } else {
            return 0;
        }
        return checkloginGate ? 2 : 1;
    }

    /**
     * Returns the login state read before the dialog, not its outcome. When that state is not
     * LoggedIn, shows a sign-in prompt whose wording depends on the intent URI. Confirming
     * broadcasts a force-auth request carrying the original intent.
     */
    private int ensureLogin(Context context, final Intent nextIntent) {
        int state = AuthManager.Instance.getLoginState();
        if (LoginState.LoggedIn != AuthManager.Instance.getLoginState()) {
            final ErrorDialog errDialog = new ErrorDialog(context, new ErrorDialog.ErrorDialogListener() {
                @Override
                public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked) {
                    mDrawerLayout.closeDrawers();
                    if (buttonClicked == ErrorDialog.ErrorDialogButton.Positive) {
                        Intent forceAuthIntent = new Intent(AuthManager.ACTION_FORCE_AUTH);
                        forceAuthIntent.putExtra("nextintent", nextIntent);
                        CoreApplication.getInstance().localBroadcast(forceAuthIntent);
                    }
                }
            });
            if (nextIntent.getData().toString().contains("myrewards")) {
                errDialog.setValues(R.string.Sign_In, R.string.sign_in_prompt_for_rewards, R.string.Sign_In, R.string.cancel);
            } else if (nextIntent.getData().toString().contains("tab_webview")){
                errDialog.setValues(R.string.Sign_In, R.string.sign_in_prompt_for_special_tab, R.string.Sign_In, R.string.cancel);
            } else {
                errDialog.setValues(R.string.Sign_In, R.string.sign_in_prompt_text, R.string.Sign_In, R.string.cancel);
            }
            errDialog.show();
        }
        return state;
    }

	private enum GameState {
		NoGame, UpcomingGame, LiveGame, PostGame;

		/**
		 * Folds the detailed game status into the four states that a "gamestate" condition
		 * compares by name, ignoring case. Any status not listed becomes NoGame.
		 */
		public static GameState fromGameStatus(GameStatusType gameStatus) {
			GameState state = NoGame;
			switch (gameStatus) {
			case Final:
				state = PostGame;
				break;

			case HasStarted:
				state = LiveGame;
				break;

			case Future:
			case Pregame:
				state = UpcomingGame;
				break;

			default:
				state = NoGame;
			}
			return state;
		}
	}
}
