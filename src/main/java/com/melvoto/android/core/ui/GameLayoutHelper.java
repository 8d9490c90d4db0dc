package com.melvoto.android.core.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.sal.stats.GameBase;
import com.melvoto.android.core.sal.stats.GameStatusType;
import com.melvoto.android.core.sal.stats.GameTeam;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * GameLayoutHelper is responsible for 
 * creating and displaying the various
 * fields in a particular layout item
 * Displays four basic types - Final (past), 
 * Has Started (current game), Future, and No Game (future)
 */
public class GameLayoutHelper {

	/**
	 * ViewHolder has the various view
	 * controls for one of the four
	 * display formats
	 *
	 */
	public class ViewHolder {
		public String gameId;
		public String ticketMasterId;
		public GameStatusType gameStatusType;
		public View     gameRow;
		public TextView awayTeamScore;
		public TextView awayTeamAbbr;
		public TextView homeTeamScore;
		public TextView homeTeamAbbr;
		public TextView gameState;
		public TextView gameStatusStr;
		public TextView line1;	// Real time clock/ Month of the year
		public TextView line2;  // Game Period/ Day of the Month
		public TextView line3;  // Game event/ Day of the week
		public TextView gameLoc;
		public TextView gameTime;
		public ImageView iconFoulAway;
		public ImageView iconFoulHome;
		
		public NetworkImageView leftTeamLogo;
		public NetworkImageView rightTeamLogo;
		public TextView futureGameStartsIn;
		public View buyBtn;
		public TextView nextGame;
		
		public LinearLayout llScheduleListItemFooter;
		public View footerItem1;
		public ImageView footerIcon1;
		public TextView footerText1;
		public View footerItem2;
		public ImageView footerIcon2;
		public TextView footerText2;
		public View footerItem3;
		public ImageView footerIcon3;
		public TextView footerText3;
		
		View.OnClickListener clickListener; 
	}
	
	/**
	 * Kind of footer shown below a row item
	 */
	public enum FooterType {
		None,
		GameTime,
		Schedule
	}
	
	/**
	 * Updates footer content for the row item.
	 * This indicates if the row is in the "schedule screen" mode, 
	 * or the "game screen" mode
	 * 
	 * @param vh
	 * @param footerType
	 */
	public static void displayFooter(final ViewHolder vh, final FooterType footerType) {
		View footer = vh.llScheduleListItemFooter;
		if (footer != null) {
			// None hides the footer. Any other type shows it and picks GameTime or Schedule icons,
			// texts and actions in matching pairs.
			if (footerType == FooterType.None) {
				footer.setVisibility(View.GONE);
			} else {
				footer.setVisibility(View.VISIBLE);
				
				if (vh.footerIcon1 != null) {
					vh.footerIcon1.setImageResource(footerType == FooterType.GameTime?R.drawable.ic_gametime_checkin:R.drawable.ic_gametime_buy);
				}
				if (vh.footerText1 != null) {
					vh.footerText1.setText(footerType == FooterType.GameTime?R.string.Check_Dash_In:R.string.Buy_Tickets);
				}
				
				if (vh.footerIcon2 != null) {
					vh.footerIcon2.setImageResource(footerType == FooterType.GameTime?R.drawable.ic_gametime_watchcam:R.drawable.ic_gametime_addtocalendar);
				}
				if (vh.footerText2 != null) {
					vh.footerText2.setText(footerType == FooterType.GameTime?R.string.WATCH_CAM:R.string.Add_to_Calendar);
				}
				
				if (vh.footerIcon3 != null) {
					vh.footerIcon3.setImageResource(footerType == FooterType.GameTime?R.drawable.ic_gametime_order:R.drawable.ic_gametime_tunein);
				}
				if (vh.footerText3 != null) {
					vh.footerText3.setText(footerType == FooterType.GameTime?R.string.ORDER_INDashSEAT:R.string.Tune_In);
				}
				if (vh.footerItem1 != null) {
					// The listener captures footerType, so a recycled row must call this again
					// whenever its type changes.
					vh.footerItem1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (footerType == FooterType.GameTime) {
								onCheckInClicked(vh);
							} else {
								onBuyTicketsClicked(vh);
							}
						}
					});
				}
			}
			if (vh.footerItem2 != null) {
				vh.footerItem2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (footerType == FooterType.GameTime) {
							onWatchCamClicked(vh);
						} else {
							onAddToCalendarClicked(vh);
						}
					}
				});
			}
			if (vh.footerItem3 != null) {
				vh.footerItem3.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (footerType == FooterType.GameTime) {
							onOrderInSeatClicked(vh);
						} else {
							onTuneInClicked(vh);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Builds a viewHolder object
	 * Parse various view controls
	 * in the row
	 * 
	 * @param v
	 * @return
	 */
	public static ViewHolder buildViewHolder(View v, View.OnClickListener clickListener, boolean showBgTeamThumb) {
		// ViewHolder is an inner class, so it needs an enclosing helper instance.
		ViewHolder vh = (new GameLayoutHelper()).new ViewHolder();

		// Any id missing from the inflated layout leaves its field null, which is why every later
		// access checks for null.
		vh.gameRow = v.findViewById(R.id.llGameRow);
		vh.awayTeamScore = (TextView)v.findViewById(R.id.awayTeamScore);
		vh.awayTeamAbbr = (TextView)v.findViewById(R.id.awayTeamAbbr);
		vh.homeTeamScore = (TextView)v.findViewById(R.id.homeTeamScore);
		vh.homeTeamAbbr = (TextView)v.findViewById(R.id.homeTeamAbbr);
		vh.gameState = (TextView)v.findViewById(R.id.gameState);
		vh.gameStatusStr = (TextView)v.findViewById(R.id.gameStatusStr);
		vh.line1 = (TextView)v.findViewById(R.id.line1);
		vh.line2 = (TextView)v.findViewById(R.id.line2); 
		vh.line3 = (TextView)v.findViewById(R.id.line3);
		vh.iconFoulAway = (ImageView)v.findViewById(R.id.iconFoulAway);
		vh.iconFoulHome = (ImageView)v.findViewById(R.id.iconFoulHome);
		vh.gameLoc = (TextView)v.findViewById(R.id.gameLoc);
		vh.gameTime = (TextView)v.findViewById(R.id.gameTime);
		
		vh.llScheduleListItemFooter = (LinearLayout)v.findViewById(R.id.llFooter);
		
		vh.leftTeamLogo = (NetworkImageView)v.findViewById(R.id.imgLeftTeam);
		vh.rightTeamLogo = (NetworkImageView)v.findViewById(R.id.imgRightTeam);
		vh.futureGameStartsIn = (TextView)v.findViewById(R.id.futureGameStartsIn);
		
		vh.buyBtn = v.findViewById(R.id.btnBuy);
		
		vh.nextGame = (TextView)v.findViewById(R.id.tvNextGame);
		
		vh.footerItem1 = v.findViewById(R.id.llItem1);
		vh.footerItem2 = v.findViewById(R.id.llItem2);
		vh.footerItem3 = v.findViewById(R.id.llItem3);
		vh.footerIcon1 = (ImageView)v.findViewById(R.id.icon1);
		vh.footerIcon2 = (ImageView)v.findViewById(R.id.icon2);
		vh.footerIcon3 = (ImageView)v.findViewById(R.id.icon3);
		vh.footerText1 = (TextView)v.findViewById(R.id.text1);
		vh.footerText2 = (TextView)v.findViewById(R.id.text2);
		vh.footerText3 = (TextView)v.findViewById(R.id.text3);
		
		// A null listener leaves the row and button in their layout's default click state.
		if (clickListener != null && vh.gameRow != null) {
			vh.gameRow.setClickable(true);
			vh.gameRow.setOnClickListener(clickListener);
		}
		if (clickListener != null && vh.buyBtn != null) {
			vh.buyBtn.setClickable(true);
        	vh.buyBtn.setOnClickListener(clickListener);
			}
		// The listener is kept so updateDisplayFields can reattach or detach it per game state.
		vh.clickListener = clickListener;
		
		return vh;
	}
	
	/**
	 * Disables a view holders
	 * row click functionality.
	 * The buy button keeps its listener.
	 * @param vh
	 */
	public static void disableViewClick(final ViewHolder vh) {
		// A null holder or row is ignored. The buy button is left as it is.
		if (vh != null && vh.gameRow != null) {
			vh.gameRow.setClickable(false);
			vh.gameRow.setOnClickListener(null);
		}
	}
	
	/**
	 * Updates content and the game status 
	 * by taking into account whether the game
	 * has started, or finished
	 * Calculates the game time, the schedule
	 * date/time string, and the game status
	 * 
	 * @param context
	 * @param game
	 * @param host
	 */
	public static void updateGameStatus(Context context, GameBase game, int host) {
		game.gameStatusType = GameStatusType.fromStr(game.gameStatus);
		// NoGame is folded into Final so such games also get an elapsed-time status string. Other
		// statuses leave gameStatusStr untouched.
		if (game.gameStatusType == GameStatusType.NoGame) {
			game.gameStatusType = GameStatusType.Final;
		}
		
		if (game.gameStatusType == GameStatusType.Final) {
			// Host 1 shows only the elapsed time; other hosts prefix it with the FINAL string.
			if (host == 1) {
				// Time elapsed since the game
				game.gameStatusStr = DateTimeHelper.getPastTimeSpanString(context, game.gameTimeUtc);
			} else {
				// FINAL followed by the time elapsed since the game
				game.gameStatusStr = String.format("%s, %s", context.getResources().getString(R.string.FINAL), DateTimeHelper.getPastTimeSpanString(context, game.gameTimeUtc));
			}
		}
	}
	
	/**
	 * Hides the fields in the row
	 * @param vh
	 */
	public static void clearDisplayFields(ViewHolder vh) {
		showHideChildViews(vh, View.INVISIBLE);
	}
	
	/**
	 * Updates the row with game status, score.
	 * Dispalys the Getting ready string fields if the
	 * game hasn't started, and displayes the Real Time
	 * string fields if the game has started.
	 *  
	 * @param context
	 * @param vh
	 * @param statsSrc
	 * @param game
	 * @param updateWithImages
	 * @param footerType
	 * @param host
	 * @param showBgTeamThumb
	 * @param futureGameTimeFormat
	 */
	public static void updateDisplayFields(Context context, ViewHolder vh, StatsBaseFragment.StatsSource statsSrc, GameBase game, boolean updateWithImages, final FooterType footerType, int host, boolean showBgTeamThumb, String futureGameTimeFormat) {
		String countryCode = Config.Instance.getConfigStrVal(ConfigValue.LocaleRegion);
    	String languageCode = Config.Instance.getConfigStrVal(ConfigValue.LocaleLanguage);
    	// A configured locale is used only when both config values are non-empty; otherwise the
    	// device default applies.
    	Locale locale = !TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(languageCode) ? new Locale(languageCode, countryCode) : Locale.getDefault();
    	
    	// Every direct child of the row is made visible first, so each later step that hides a
    	// line or button must stay after this call.
    	showDisplayFields(vh);
		displayFooter(vh, footerType);

		// Display branches on vh.gameStatusType, not on the game's own status, so the caller must
		// set it before calling. Header rows fill only gameTime and skip everything below.
		if (vh.gameStatusType == GameStatusType.Header) {	
			vh.gameTime.setText(DateTimeHelper.getScheduleHeader(game.gameTimeUtc, TimeZone.getDefault(), locale, "MMMM y"));			
		}else{
			// Posible ticketmaster ticket id
			vh.ticketMasterId = game.ticketMasterId;
			
			boolean isHome = isHomeGame(statsSrc, game.homeTeam);
			
			// Load team logo image
			if (updateWithImages) {
				// Update left team logo
				if (vh.leftTeamLogo != null) {
					String teamLogo = game.awayTeam.teamLeftLogo;
					if (vh.gameStatusType == GameStatusType.Future) {
						// In Future rows the followed team goes on the left and the opponent on
						// the right, whichever side is home. Other statuses default to away on the
						// left and home on the right.
						teamLogo = isHome?game.homeTeam.teamLogo:game.awayTeam.teamLogo;
					} else if (vh.gameStatusType == GameStatusType.Pregame) {
						if (host == 1) {
							teamLogo = isHome?game.homeTeam.teamRightLogo:game.awayTeam.teamRightLogo;
						} else {
							teamLogo = isHome?game.homeTeam.teamLogo:game.awayTeam.teamLogo;
						}
					}

					if (!TextUtils.isEmpty(teamLogo)) {
						// The left image is loaded only when showBgTeamThumb is set. An empty URL
						// is logged either way.
						if (showBgTeamThumb) {
							ImageManager.Instance.setNetworkViewImage(teamLogo, vh.leftTeamLogo);
						}
					} else {
						Logger.e("Error - team logo URL is invalid for schedule!!!!");
					}
				}

				// Update right team logo
				if (vh.rightTeamLogo != null) {
					String teamLogo = game.homeTeam.teamRightLogo;
					if (vh.gameStatusType == GameStatusType.Future) {
						teamLogo = isHome?game.awayTeam.teamLogo:game.homeTeam.teamLogo;
					} else if (vh.gameStatusType == GameStatusType.Pregame) {
						if (host == 1) {
							teamLogo = isHome?game.awayTeam.teamRightLogo:game.homeTeam.teamRightLogo;
						} else {
							teamLogo = isHome?game.awayTeam.teamLogo:game.homeTeam.teamLogo;
						}
					}

    				// Get the scorecard (right) logo, and check for empty string, default case as well.
			        if(!TextUtils.isEmpty(teamLogo)) {
						// Do not update Past Game logo
						if (vh.gameStatusType == GameStatusType.Future) {
							ImageManager.Instance.setNetworkViewImage(teamLogo, vh.rightTeamLogo);
						}
					} else {
						Logger.e("Error Error Error - scorecard logo URL is invalid for home team!!!!");
					}
				}
			}
			
			//Update the various fields, if view is non-null
			
			if (vh.awayTeamScore != null) {
				vh.awayTeamScore.setText(String.format("%d",  game.awayTeam.score));
			}
			
			if (vh.awayTeamAbbr != null) {
				// ECHL finished games show abbreviations; every other case shows full team names.
				if (statsSrc == StatsBaseFragment.StatsSource.ECHL && vh.gameStatusType == GameStatusType.Final) {
					WidgetHelper.setSafeText(vh.awayTeamAbbr, game.awayTeam.teamAbbr);
				} else {
					WidgetHelper.setSafeText(vh.awayTeamAbbr, game.awayTeam.teamName);
				}
			}
			
			if (vh.homeTeamScore != null) {
				vh.homeTeamScore.setText(String.format("%d", game.homeTeam.score));
			}
			if (vh.homeTeamAbbr != null) {
				if (statsSrc == StatsBaseFragment.StatsSource.ECHL && vh.gameStatusType == GameStatusType.Final) {
					WidgetHelper.setSafeText(vh.homeTeamAbbr, game.homeTeam.teamAbbr);
				} else {
					WidgetHelper.setSafeText(vh.homeTeamAbbr, game.homeTeam.teamName);
				}
			}
	
			if (vh.gameStatusType == GameStatusType.Final) {
				int txtColorWinner = context.getResources().getColor(R.color.schedule_past_game_winner_color);
				int txtColorLoser = context.getResources().getColor(R.color.schedule_past_game_loser_color);
				
				int txtColorAway = txtColorWinner;
				int txtColorHome = txtColorWinner;
				// A tie keeps both sides in the winner colour. At 4-2 the away side is the winner
				// colour and the home side the loser colour.
				if (game.awayTeam.score != game.homeTeam.score) {
					txtColorAway = (game.awayTeam.score > game.homeTeam.score)?txtColorWinner:txtColorLoser;
					txtColorHome = (game.homeTeam.score > game.awayTeam.score)?txtColorWinner:txtColorLoser;
				}
				
				vh.awayTeamScore.setTextColor(txtColorAway);
				vh.awayTeamAbbr.setTextColor(txtColorAway);
				vh.homeTeamScore.setTextColor(txtColorHome);
				vh.homeTeamAbbr.setTextColor(txtColorHome);
			}
	
			if (vh.gameState != null) {
				//update game status (FINAL, SCHEDULED, rt game status from backend)
				GameStatusType gameStatusType = GameStatusType.fromStr(game.gameStatus);
				if (gameStatusType == GameStatusType.Final) {
					if (host == 1) {
						vh.gameState.setText(context.getResources().getString(R.string.FINAL));
					} else {
						if (game.gameTimeUtc == null) {
							vh.gameState.setText("");
						} else {
 							// A Final game without a start time shows an empty label rather than a
 							// date.
 							vh.gameState.setText((new SimpleDateFormat("MMM dd", locale)).format(game.gameTimeUtc));
						}
					}
				} else {
					vh.gameState.setText(game.gameStatus);
				}
			}
			
			if (vh.gameStatusStr != null) {
				vh.gameStatusStr.setText(game.gameStatusStr);
			}
			
			if (vh.gameLoc != null) {
				if (vh.gameStatusType == GameStatusType.Future || vh.gameStatusType == GameStatusType.Pregame) {
					String vs = isHome?context.getResources().getString(R.string.vs):"@";
					
					// The location names the opponent. A home game reads "vs Name (rank)" and an
					// away game reads "@ Name (rank)"; an empty rank leaves a trailing space.
					String rank = isHome?game.awayTeam.teamRank:game.homeTeam.teamRank;
					String teamName = isHome?game.awayTeam.teamName:game.homeTeam.teamName;
					
					String location = String.format("%s %s %s", vs, TextUtils.isEmpty(teamName)?"":teamName, TextUtils.isEmpty(rank)?"":String.format("(%s)", rank));
					vh.gameLoc.setText(location);
					
					if (vh.llScheduleListItemFooter != null) {
					}
					
					if (vh.line1 != null) {
						// Host 1 hides the three date lines and shows relative and full times
						// instead. Other hosts fill them with month, day and weekday.
						vh.line1.setVisibility(host == 1?View.GONE:View.VISIBLE);
					}
					if (vh.line2 != null) {
						vh.line2.setVisibility(host == 1?View.GONE:View.VISIBLE);
					}
					if (vh.line3 != null) {
						vh.line3.setVisibility(host == 1?View.GONE:View.VISIBLE);
					}
					if (vh.buyBtn != null) {
						vh.buyBtn.setVisibility(TextUtils.isEmpty(game.ticketMasterId)?View.GONE:View.VISIBLE);
					}
					
					if (host == 1) {
						if (vh.futureGameStartsIn != null) {
							vh.futureGameStartsIn.setText(DateTimeHelper.getStartsInDateTimeString(context, game.gameTimeUtc));
						}
						if (vh.gameTime != null) {
							vh.gameTime.setText(DateTimeHelper.getDateTimeString(game.gameTimeUtc, locale));
						}
					} else {
						if (vh.line1 != null) {
							vh.line1.setText(DateTimeHelper.getMonthOfYear(game.gameTimeUtc, locale));
						}
						if (vh.line2 != null) {
							vh.line2.setText(DateTimeHelper.getDayOfMonth(game.gameTimeUtc, locale));
						}
						if (vh.line3 != null) {
							vh.line3.setText(DateTimeHelper.getDayOfWeek(game.gameTimeUtc, locale));
						}
						if (vh.futureGameStartsIn != null) {
							vh.futureGameStartsIn.setText(DateTimeHelper.getStartsInDateTimeString(context, game.gameTimeUtc));
						}
						if (vh.gameTime != null) {
							vh.gameTime.setText(DateTimeHelper.getFullDateTimeString(context, game.gameTimeUtc, locale, futureGameTimeFormat));
						}
					}
				} else {
					vh.gameLoc.setText(game.arenaName);
				}
			}
			
			//Extended info if game has started and game not finished or future
			if (vh.gameStatusType == GameStatusType.HasStarted) {
				updateLiveGameInfo(context, statsSrc, game, vh);
			}
			
			//determine visibility of the buy button
			if (vh.buyBtn != null) {
				// This overrides the visibility set earlier for Future and Pregame rows. The
				// button shows only when the side's config flag is on and a ticket id exists.
				if (isHome) {
					boolean home = Config.Instance.getConfigBoolVal(ConfigValue.CanBuyTicketsForHomeGames);
					vh.buyBtn.setVisibility(home && !TextUtils.isEmpty(game.ticketMasterId) ? View.VISIBLE : View.GONE);
				} else {
					boolean away = Config.Instance.getConfigBoolVal(ConfigValue.CanBuyTicketsForAwayGames);
					vh.buyBtn.setVisibility(away && !TextUtils.isEmpty(game.ticketMasterId) ? View.VISIBLE : View.GONE);
				}
			}
			
			if (vh.buyBtn != null) {
				// The buy button is clickable only for a Future game (Pregame on the live score
				// card) whose buy button ended up visible, the row only for a Future one. This must
				// run after the visibility block above, because it reads the result of that block.
				final boolean isEnabled = ((vh.gameStatusType == GameStatusType.Future || vh.gameStatusType == GameStatusType.Pregame) &&
						vh.buyBtn != null && vh.buyBtn.getVisibility() == View.VISIBLE);
				vh.buyBtn.setClickable(isEnabled);
				vh.buyBtn.setOnClickListener(isEnabled?vh.clickListener:null);
			}
			if (vh.gameRow != null) {
				final boolean isEnabled = (vh.gameStatusType == GameStatusType.Future &&
											vh.buyBtn != null && vh.buyBtn.getVisibility() == View.VISIBLE);
				vh.gameRow.setClickable(isEnabled);
				vh.gameRow.setOnClickListener(isEnabled?vh.clickListener:null);
			}
		}
	}
	
	/**
	 * Gets the layout for the game
	 * based on the GameStatusType
	 * 
	 * @param gameStatusType
	 * @param host
	 * @return
	 */
	public static int getLayoutForGame(GameStatusType gameStatusType, int host) {
		// Any status not listed falls back to the future layout.
		int layoutId = R.layout.row_schedule_future;
		if (gameStatusType == GameStatusType.NoGame) {
			layoutId = R.layout.row_schedule_future;
		} else if (gameStatusType == GameStatusType.Final) {
			layoutId = R.layout.row_schedule_past;
		} else if (gameStatusType == GameStatusType.HasStarted) {
			layoutId = R.layout.row_schedule_current;
		} else if (gameStatusType == GameStatusType.Future) {	//Schedule row
			layoutId = R.layout.row_schedule_future;
		} else if (gameStatusType == GameStatusType.Pregame) {
			// Pregame uses the upcoming layout only for host 1.
			layoutId = host == 1?R.layout.row_schedule_upcoming:R.layout.row_schedule_future;
		} else if (gameStatusType == GameStatusType.Header) {
			layoutId = R.layout.row_schedule_header;
		}
		return layoutId;
	}
	
	// =============================================================================
	// Private helpers
	// =============================================================================
	
	//footer click events
	static private void onBuyTicketsClicked(ViewHolder vh) {
		
	}
	
	static private void onCheckInClicked(ViewHolder vh) {
		
	}
	
	static private void onWatchCamClicked(ViewHolder vh) {
		
	}
	
	static private void onAddToCalendarClicked(ViewHolder vh) {
		
	}
	
	static private void onOrderInSeatClicked(ViewHolder vh) {
		
	}
	
	static private void onTuneInClicked(ViewHolder vh) {
		
	}
	
	
	/**
	 * Enumerates list items in a ViewHolder and 
	 * shows/hides them
	 * 
	 * @param vh
	 * @param visibility
	 */
	private static void showHideChildViews(final ViewHolder vh, final int visibility) {
		// Only direct children change; the row itself and nested descendants keep their own
		// visibility.
		if (vh.gameRow != null) {
			if (vh.gameRow instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup)vh.gameRow;
				for (int i=0; i<vg.getChildCount(); i++) {
					View nextChild = vg.getChildAt(i);
					nextChild.setVisibility(visibility);
				}
			}
		}
	}
	
	/**
	 * Shows the game state that gets 
	 * show in a game list item
	 * UI when the game has started, etc
	 * 
	 * @param vh
	 */
	private static void showDisplayFields(final ViewHolder vh) {
		showHideChildViews(vh, View.VISIBLE);
	}
	
	/**
	 * Returns string resource id mapped to the GameStatusType
	 * string
	 * 
	 * @param val
	 * @return strResId  r.string.* 
	 */
	private static int getGameStatusResourceId(String val) {
		int strResId = 0;
		GameStatusType gType = GameStatusType.fromStr(val);
		switch (gType) {
			case Final: strResId = R.string.FINAL; break;
			default: break;
		}
		return strResId;
	}

	/**
	 * Returns true if the team is the home team
	 * 
	 * @param gtHome
	 * @return
	 */
	private static boolean isHomeGame(StatsBaseFragment.StatsSource statsSrc, GameTeam gtHome) {
		boolean retVal = false;
		
		// THe home team name
		String homeTeamName = Config.Instance.getConfigStrVal(ConfigValue.StatsTeamName);
		
		if (gtHome != null) {
			// NBA teams are matched by name and other leagues by id or abbreviation, all ignoring
			// case. A null home team never matches, and the configured name must be non-null.
			if (statsSrc == StatsBaseFragment.StatsSource.NBA || !isValidLeague(statsSrc)) {
				retVal = gtHome.teamName != null && homeTeamName.compareToIgnoreCase(gtHome.teamName) == 0;
			} else {
				// Non-NBA
				if (	(gtHome.teamId != null && homeTeamName.compareToIgnoreCase(gtHome.teamId) == 0) ||
						(gtHome.teamAbbr != null && homeTeamName.compareToIgnoreCase(gtHome.teamAbbr) == 0)){
					retVal = true;
				}
			}
		}
		
		return retVal;
	}
	
	
	/**
	 * Updates the game state fields - period, clock, etc for a currently in-progress game
	 * 
	 * @param context
	 * @param statsSrc 
	 * @param game
	 * @param vh
	 */
	private static void updateLiveGameInfo(Context context, StatsBaseFragment.StatsSource statsSrc, GameBase game, ViewHolder vh) {
		// Update based on stats source
		if (context != null && statsSrc != null & vh != null & game != null) {	// & is on purpose
			// Periods time lapse
			WidgetHelper.setSafeText(vh.line1, game.clock);
			WidgetHelper.setSafeText(vh.line2, getGamePeriod(context, statsSrc, game));
			setFoulInfo(context, statsSrc, game, vh);
		}
	}
	
	/**
	 * Returns game period string<br/>
	 * Handles scenarios in which game may be in overtime
	 * 
	 * @param context
	 * @param statsSrc
	 * @param game
	 * @return
	 */
	private static String getGamePeriod(Context context, StatsBaseFragment.StatsSource statsSrc, GameBase game) {
		
		String retVal = game.gameStatusStr;
		// The period label is rebuilt only for NBA games with a non-empty status string. Any other
		// case returns gameStatusStr unchanged.
		if (!TextUtils.isEmpty(retVal) && statsSrc == StatsBaseFragment.StatsSource.NBA) {
			String quarter = context.getResources().getString(game.period < 5?R.string.Q:R.string.OT);
			retVal = String.format("%s%s",
						 quarter,
						 game.period < 5?String.valueOf(game.period):(game.period == 5?"":String.valueOf(game.period - 4)));
		
		}
		return retVal;
	}
	
	
	/**
	 * Checks for the foul occurrence and sets UI to indicates
	 * 
	 * @param context
	 * @param statsSrc
	 * @param game
	 * @param vh
	 */
	private static void setFoulInfo(Context context, StatsBaseFragment.StatsSource statsSrc, GameBase game, ViewHolder vh) {
			//inform if given team is sitting out a foul
			if (statsSrc != StatsBaseFragment.StatsSource.NLL && statsSrc != StatsBaseFragment.StatsSource.NBA && isValidLeague(statsSrc))	 {
				boolean isFoul = false;
				// Either side having a penalty turns on the shared POWERPLAY line, while each icon
				// reflects only its own team.
				if ((game.homeTeam != null && game.homeTeam.penalty > 0) ||
					(game.awayTeam != null && game.awayTeam.penalty > 0)) {
					isFoul = true;
				}
				
				if (vh.line3 != null) {
					vh.line3.setVisibility(isFoul?View.VISIBLE:View.INVISIBLE);
					WidgetHelper.setSafeText(vh.line3, isFoul?context.getString(R.string.POWERPLAY):"");
				}
				if (vh.iconFoulHome != null) {
					vh.iconFoulHome.setVisibility(game.homeTeam.penalty > 0?View.VISIBLE:View.INVISIBLE);
				}
				if (vh.iconFoulAway != null) {
					vh.iconFoulAway.setVisibility(game.awayTeam.penalty > 0?View.VISIBLE:View.INVISIBLE);
				}
			} else if (statsSrc == StatsBaseFragment.StatsSource.NBA) {
				WidgetHelper.setSafeText(vh.line3, context.getString(R.string.FOULS));
			} else {
				// Leauge not supported
				WidgetHelper.setSafeText(vh.line3, "");
				vh.iconFoulHome.setVisibility(View.INVISIBLE);
				vh.iconFoulAway.setVisibility(View.INVISIBLE);
			}
	}
	
	
	/**
	 * Returns true if the stats source 
	 * enum is a valid league
	 * @param statsSrc
	 * @return
	 */
	public static boolean isValidLeague(final StatsBaseFragment.StatsSource statsSrc) {
		boolean bFound = false;
		StatsBaseFragment.StatsSource[] leagues = StatsBaseFragment.StatsSource.values();
		
		// Every enum constant is in values(), so this is false only for a null source.
		for (StatsBaseFragment.StatsSource league : leagues) {
			if (league == statsSrc) {
				bFound = true;
				break;
			}
		}
		return bFound;
	}
	
	/**
	 * Gets the GameStatusType enum value
	 * contains in the intent
	 * @param intent
	 * @return
	 */
	public static GameStatusType getGameStatusFromIntent(Intent intent) {
		// The extra holds an ordinal of GameStatusType, so reordering that enum changes what
		// stored intents mean. A missing extra yields NoGame; a stored int outside the enum's
		// range throws ArrayIndexOutOfBoundsException.
		return GameStatusType.values()[intent.getIntExtra("gameStatusType", GameStatusType.NoGame.ordinal())];
	}
}
