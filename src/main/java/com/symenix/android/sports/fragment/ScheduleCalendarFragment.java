/*
 * Shows the team schedule in a calendar and lists the games of the picked day below it.
 * onCreateView starts the shared schedule loader, and each result reaches updateUI. updateUI keeps
 * the games in mGames, picks the first day to show once, and calls showSelectedDay.
 * showSelectedDay also runs on every date change: it filters mGames to that day, sorts them by
 * time and hands them to DayAdapter, which draws each row through GameLayoutHelper. Clicks that
 * reach onClick find their game through the view holder stored in the view's tag.
 */
package com.symenix.android.sports.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CalendarView;
import android.widget.ListView;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.config.ConfigLoader;
import com.symenix.android.sports.R;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.GameStateManager;
import com.melvoto.android.core.config.fragment.sports.ScheduleListFragmentConfig;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.sal.stats.GameBase;
import com.melvoto.android.core.sal.stats.GameStatusType;
import com.melvoto.android.core.sal.stats.GamesList;
import com.melvoto.android.core.sal.stats.StatsRequestType;
import com.melvoto.android.core.ui.GameLayoutHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The team schedule as a calendar: picking a day lists that day's games, drawn like the rows of
 * the schedule list. It opens on the day of the next game (or of the last game when the season is
 * over). Tickets of a future game are bought in the in-app browser.
 */
public class ScheduleCalendarFragment extends StatsBaseFragment<GamesList> implements View.OnClickListener
{
   /**
    * The schedule list's config, shared with it.
    */
   private static ScheduleListFragmentConfig mConfig;

   private CalendarView mCalendarView;
   private DayAdapter mAdapter;
   /**
    * The last schedule from the loader; showSelectedDay filters it again on every pick, so
    * changing the day needs no reload.
    */
   private GamesList mGames;

   /**
    * The picked day, in milliseconds; -1 until the schedule picks the first one.
    */
   private long mSelectedDate = -1;

   public ScheduleCalendarFragment()
   {
      mLogTag = "SCHEDULE_CALENDAR_FRAGMENT";
   }

   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      // Only an instance that finds the field null parses the config; every later instance reuses
      // that object.
      if( mConfig == null )
      {
         mConfig = ConfigLoader.getConfigObject( getActivity(), R.raw.fragment_schedule_config, ScheduleListFragmentConfig.class );
      }
      // Created in onCreate rather than onCreateView, so the same adapter and its last list
      // outlive a rebuilt view.
      mAdapter = new DayAdapter();
   }

   @Override
   public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
   {
      View rootView = inflater.inflate( R.layout.fragment_schedule_calendar, container, false );

      mCalendarView = (CalendarView) rootView.findViewById( R.id.scheduleCalendar );
      mCalendarView.setOnDateChangeListener( new CalendarView.OnDateChangeListener()
      {
         @Override
         public void onSelectedDayChange( CalendarView view, int year, int month, int dayOfMonth )
         {
            // Calendar.set keeps the current time of day, which does not matter because
            // showSelectedDay compares only year and day of year; month is zero-based as Calendar
            // expects, so it goes in unchanged.
            Calendar day = Calendar.getInstance();
            day.set( year, month, dayOfMonth );
            mSelectedDate = day.getTimeInMillis();
            showSelectedDay();

            // The event is recorded only when the app config turns analytics on.
            if( Config.Instance.getConfigBoolVal( ConfigValue.AnalyticsSupported ) )
            {
               AnalyticsManager.Instance.recordEvent( AnalyticsEvent.ACTION_SCHEDULE_DATE_SELECTED );
            }
         }
      } );

      ListView list = (ListView) rootView.findViewById( R.id.scheduleCalendarGames );
      // The empty view shows while no schedule is loaded, no day is picked, or the picked day has
      // no game.
      list.setEmptyView( rootView.findViewById( R.id.scheduleCalendarEmpty ) );
      list.setAdapter( mAdapter );

      // The same loader as the schedule list, so both tabs share one schedule.
      initLoader( LoaderID.TeamSchedule.getValue(), StatsRequestType.Schedule );

      return rootView;
   }

   @Override
   protected void updateUI( GamesList gl )
   {
      mGames = gl;

      // Only the first usable schedule picks a day, so later reloads keep the user's pick; if no
      // game has a time, the date stays -1 and the next result tries again.
      if( mGames != null && mSelectedDate == -1 )
      {
         mSelectedDate = getFirstDayToShow( mGames );
         if( mCalendarView != null && mSelectedDate != -1 )
         {
            // Moves the calendar without animation and centers the day so it is in sight.
            mCalendarView.setDate( mSelectedDate, false, true );
         }
      }

      // Runs on every result, so the rows of the picked day pick up new status and scores.
      showSelectedDay();
   }

   @Override
   public void onClick( View v )
   {
      // Both the row and its buy button carry the row's view holder.
      GameLayoutHelper.ViewHolder vh = (GameLayoutHelper.ViewHolder) v.getTag();
      // Only a future game with a non-empty ticket id opens the browser; a click on any other row
      // does nothing here.
      if( vh != null && vh.gameStatusType == GameStatusType.Future && !TextUtils.isEmpty( vh.ticketMasterId ) )
      {
         if( Config.Instance.getConfigBoolVal( ConfigValue.AnalyticsSupported ) )
         {
            AnalyticsManager.Instance.recordEvent( AnalyticsEvent.ACTION_SCHEDULE_BUY );
         }

         Intent i = new Intent( Intent.ACTION_VIEW );
         i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
         // The in-app browser is reached through the app's own URI scheme, for example
         // "<scheme>://browser", with the page in WEBLINK and the screen title in TITLE.
         i.setData( Uri.parse( String.format( "%s://browser", Config.Instance.getConfigStrVal( ConfigValue.AppScheme ) ) ) );
         i.putExtra( "WEBLINK", vh.ticketMasterId );
         i.putExtra( "TITLE", getResources().getString( R.string.title_browser_buy_tickets ) );
         startActivity( i );
      }
   }

   /**
    * @return the day of the next game, or of the last one when all are past; -1 when no game has
    * a time.
    */
   private long getFirstDayToShow( GamesList games )
   {
      // Midnight today in the device's time zone, so a game earlier today still counts as the next
      // one.
      Calendar todayStart = Calendar.getInstance();
      todayStart.set( Calendar.HOUR_OF_DAY, 0 );
      todayStart.set( Calendar.MINUTE, 0 );
      todayStart.set( Calendar.SECOND, 0 );
      todayStart.set( Calendar.MILLISECOND, 0 );

      long next = -1;
      long last = -1;
      for( GameBase game : games )
      {
         // Header rows and games without a time cannot be placed on a day, so they are skipped.
         if( game == null || game.gameTimeUtc == null || game.gameStatusType == GameStatusType.Header )
         {
            continue;
         }
         long time = game.gameTimeUtc.getTime();
         // With games on the 3rd and the 10th and today the 5th, the 3rd only sets last and the
         // 10th becomes next, so the 10th opens; if today were the 12th, no game is next and the
         // 10th, the last one, opens.
         if( time >= todayStart.getTimeInMillis() && ( next == -1 || time < next ) )
         {
            next = time;
         }
         if( time > last )
         {
            last = time;
         }
      }
      return ( next != -1 ) ? next : last;
   }

   /**
    * Lists the games of the picked day, in order of their time.
    */
   private void showSelectedDay()
   {
      List<GameBase> dayGames = new ArrayList<GameBase>();

      if( mGames != null && mSelectedDate != -1 )
      {
         // Both calendars use the device's time zone, so a game is listed on the local day it
         // falls on, not on its UTC day.
         Calendar selected = Calendar.getInstance();
         selected.setTimeInMillis( mSelectedDate );
         Calendar gameDay = Calendar.getInstance();

         for( GameBase game : mGames )
         {
            if( game == null || game.gameTimeUtc == null || game.gameStatusType == GameStatusType.Header )
            {
               continue;
            }
            gameDay.setTime( game.gameTimeUtc );
            if( gameDay.get( Calendar.YEAR ) == selected.get( Calendar.YEAR )
                && gameDay.get( Calendar.DAY_OF_YEAR ) == selected.get( Calendar.DAY_OF_YEAR ) )
            {
               // updateGameStatus needs the activity, which is null while the fragment is
               // detached; the game is listed either way.
               if( isAdded() )
               {
                  GameLayoutHelper.updateGameStatus( getActivity(), game, 2 );
               }
               dayGames.add( game );
            }
         }

         // Every game kept above has a time, so the comparator never meets a null.
         Collections.sort( dayGames, new Comparator<GameBase>()
         {
            @Override
            public int compare( GameBase g1, GameBase g2 )
            {
               return g1.gameTimeUtc.compareTo( g2.gameTimeUtc );
            }
         } );
      }

      // When nothing is loaded or picked, the list is empty, which clears the rows and shows the
      // empty view.
      mAdapter.dataChanged( dayGames );
   }

   /**
    * The games of one day, one row each, laid out by game status as in the schedule list.
    */
   private class DayAdapter extends BaseAdapter
   {
      private List<GameBase> mDayGames = new ArrayList<GameBase>();

      public void dataChanged( List<GameBase> games )
      {
         // The list is held as given, not copied; showSelectedDay builds a new one on each call.
         mDayGames = games;
         notifyDataSetChanged();
      }

      @Override
      public int getCount()
      {
         return mDayGames.size();
      }

      @Override
      public Object getItem( int position )
      {
         return mDayGames.get( position );
      }

      @Override
      public long getItemId( int position )
      {
         return position;
      }

      @Override
      public int getViewTypeCount()
      {
         // One view type per game status, so a recycled row always arrives with the layout of its
         // status.
         return GameStatusType.values().length;
      }

      @Override
      public int getItemViewType( int position )
      {
         GameBase game = mDayGames.get( position );
         // A game with no status uses type 0, the same type as the first status.
         return ( game.gameStatusType == null ) ? 0 : game.gameStatusType.ordinal();
      }

      @Override
      public View getView( int position, View convertView, ViewGroup parent )
      {
         GameBase game = mDayGames.get( position );
         View v = convertView;

         if( v == null )
         {
            LayoutInflater vi = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // The layout follows the status, just as the view type does, so a recycled convertView
            // already has the right layout.
            v = vi.inflate( GameLayoutHelper.getLayoutForGame( game.gameStatusType, 2 ), null );
         }

         GameLayoutHelper.ViewHolder holder = (GameLayoutHelper.ViewHolder) v.getTag();
         // The holder is built once per inflated row and kept in its tag; the buy button gets the
         // same holder, so onClick can read the game from either view.
         if( holder == null )
         {
            holder = GameLayoutHelper.buildViewHolder( v, ScheduleCalendarFragment.this, false );
            if( holder.buyBtn != null )
            {
               holder.buyBtn.setTag( holder );
            }
            v.setTag( holder );
         }

         // Set on every bind because a recycled row still carries the holder of an earlier game,
         // and onClick reads these fields.
         holder.gameId = game.gameId;
         holder.gameStatusType = game.gameStatusType;

         // A game under way shows the live state when there is one.
         if( game.gameStatusType == GameStatusType.HasStarted && GameStateManager.Instance.getCurrentGameState() != null )
         {
            game = GameStateManager.Instance.getCurrentGameState();
         }

         // With no config, the background team thumb is off and the future date format is null.
         GameLayoutHelper.updateDisplayFields( getActivity(), holder, mStatsSrc, game, true, GameLayoutHelper.FooterType.Schedule, 2,
                                               mConfig != null && mConfig.shouldShowBgTeamThumb(),
                                               mConfig == null ? null : mConfig.getFutureGameDateFormat() );
         return v;
      }
   }
}
