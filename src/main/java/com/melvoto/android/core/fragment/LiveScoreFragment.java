/*
 * Shows the score and status of the current game, choosing a layout that matches the game's
 * status. The starting game id and status come from the host activity's intent. It redraws from
 * GameStateManager's current state on resume and on each local GAME_STATE_UPDATE broadcast
 * received between onResume and onPause. updateWidgets and adjustGameLayout share
 * mPreviousGameStatusType, mViewHolder and firstRefresh: when a later update reports a different
 * status, the layout is inflated again and the helper is told to draw it as new. A buy button,
 * when a ticket id is present, opens the app's own browser screen.
 */
package com.melvoto.android.core.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.config.ConfigLoader;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.bll.GameStateManager;
import com.melvoto.android.core.bll.StatsManager;
import com.melvoto.android.core.config.fragment.sports.ScheduleListFragmentConfig;
import com.melvoto.android.core.sal.stats.GameBase;
import com.melvoto.android.core.sal.stats.GameStatusType;
import com.melvoto.android.core.ui.GameLayoutHelper;

/**
 * Live score fragment showing the current game state.
 */

public class LiveScoreFragment extends Fragment implements View.OnClickListener {

    private final String mLogTag = "LIVE_SCORE_FRAGMENT";
    /**
     * Static, so it is loaded once and then reused by every instance for the life of the process.
     */
    private static ScheduleListFragmentConfig mConfig = null;

    String mGameId;
    String mUpdatedGameId;
    private GameStateReceiver mReceiver;
    int mGameStatusData = 0;
    GameStatusType mGameStatusType;
    GameStatusType mPreviousGameStatusType;
    GameLayoutHelper.ViewHolder mViewHolder;
    boolean firstRefresh = true; // indicate if the view is first time refreshed or not.


    public LiveScoreFragment()  {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mConfig == null) {
            mConfig = ConfigLoader.getConfigObject(getActivity(), R.raw.fragment_schedule_config, ScheduleListFragmentConfig.class);
        }
        mReceiver = new GameStateReceiver();
        mGameId = getActivity().getIntent().getStringExtra("gameId");
        // The extra holds an enum ordinal and must be a valid index into values(); a missing extra
        // falls back to NoGame.
        int gameType = getActivity().getIntent().getIntExtra("gameStatusType", GameStatusType.NoGame.ordinal());
        mGameStatusType = GameStatusType.values()[gameType];
        // Starting equal to the intent status means a first update with the same status keeps the
        // layout from onCreateView instead of rebuilding it.
        mPreviousGameStatusType = mGameStatusType;

        Logger.d(mLogTag, String.format("onCreate GameId = %s, status = %s", mGameId == null? "NULL" : mGameId, mGameStatusType.toString()));
    }

    @Override
    public void onResume() {
        // The receiver is registered before the immediate refresh and removed again in onPause, so
        // broadcasts are handled only while resumed.
        registerReceivers();
        super.onResume();
        // Pulls the current state at once so the view is not stale after a pause, since broadcasts
        // sent while paused were missed.
        updateWidgets(GameStateManager.Instance.getCurrentGameState());
    }

    @Override
    public void onPause() {
        unregisterReceivers();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Future games use the Pregame layout, the same mapping that adjustGameLayout applies.
        GameStatusType gameType = mGameStatusType;
        if (gameType == GameStatusType.Future) {
            gameType = GameStatusType.Pregame;
        }
        View v = inflater.inflate(GameLayoutHelper.getLayoutForGame(gameType, 1), container, false);
        mViewHolder = GameLayoutHelper.buildViewHolder(v, this, false);

        // reset fields
        GameLayoutHelper.clearDisplayFields(mViewHolder);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Reacts only to the buy button, and only when the holder carries a non-empty ticket id.
        if (mViewHolder != null && v.getId() == R.id.btnBuy && !TextUtils.isEmpty(mViewHolder.ticketMasterId)) {
            // open the ticket buy url in the in-app browser
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The URI has the form "<AppScheme>://browser", and the target reads the link and
            // title from the WEBLINK and TITLE extras.
            intent.setData(Uri.parse(String.format("%s://browser", Config.Instance.getConfigStrVal(ConfigValue.AppScheme))));
            intent.putExtra("WEBLINK", mViewHolder.ticketMasterId);
            intent.putExtra("TITLE", getResources().getString(R.string.title_browser_buy_tickets));
            startActivity(intent);
        }
    }

    public void disableClick(){
        GameLayoutHelper.disableViewClick(mViewHolder);
    }

    /**
     * Hides the root view when there is no game, and swaps in a new layout only when the status
     * differs from the last drawn one. It does nothing if the fragment is detached or its view
     * does not exist yet.
     */
    private void adjustGameLayout(GameBase game) {
        FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }

        ViewGroup containerView = (ViewGroup)getView();
        if (containerView == null) {
            return;
        }
        else {
            containerView.setVisibility(game == null? View.GONE : View.VISIBLE);
        }

        if (game == null || mPreviousGameStatusType == game.gameStatusType) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        containerView.setVisibility(View.VISIBLE);
        // Old child views are removed before inflating, so the container never holds two layouts
        // at once.
        containerView.removeAllViewsInLayout();

        GameStatusType gameType = game.gameStatusType;
        if (gameType == GameStatusType.Future) {
            gameType = GameStatusType.Pregame;
        }

        // Inflating with a parent attaches the layout and returns that parent, so the new holder
        // is built from the container view.
        View v = inflater.inflate(GameLayoutHelper.getLayoutForGame(gameType, 1), containerView);
        mViewHolder = GameLayoutHelper.buildViewHolder(v, this, false);

        // A layout rebuilt here always has its clicks disabled, unlike the one built in
        // onCreateView.
        disableClick();
    }


    /**
     * A null game only hides the view. Otherwise adjustGameLayout must run before the holder
     * fields are set, because it may replace mViewHolder.
     */
    private void updateWidgets(GameBase game) {
        Logger.d(mLogTag, String.format("updating view. Game Id = %s, status = %s", mGameId == null? "NULL" : mGameId, mGameStatusType.toString()));
        if (game == null) {
            adjustGameLayout(game);
            return;
        } else {
            final GameBase gameBase = game;
            GameLayoutHelper.updateGameStatus(getActivity(), gameBase, 1);

            adjustGameLayout (game);

            mViewHolder.gameStatusType = gameBase.gameStatusType;
            if (mViewHolder.gameStatusType == GameStatusType.Future) {
                // future games are displayed the same way as Pregame
                mViewHolder.gameStatusType = GameStatusType.Pregame;
            }

            // firstRefresh is true on the first call. After that it turns true again only when the
            // status changed. For example, Pregame then HasStarted gives true, so the rebuilt
            // layout is drawn as new, while HasStarted then HasStarted gives false.
            if (!firstRefresh) {
                firstRefresh = !(mPreviousGameStatusType == gameBase.gameStatusType);
            }
            // Pregame (including Future, already mapped to it) gets the schedule footer,
            // HasStarted gets the game time footer, and every other status gets none.
            GameLayoutHelper.FooterType footer = GameLayoutHelper.FooterType.None;
            if (mViewHolder.gameStatusType == GameStatusType.Future || mViewHolder.gameStatusType == GameStatusType.Pregame) {
                footer = GameLayoutHelper.FooterType.Schedule;
            } else if (mViewHolder.gameStatusType == GameStatusType.HasStarted) {
                footer = GameLayoutHelper.FooterType.GameTime;
            }

            GameLayoutHelper.updateDisplayFields(getActivity(), mViewHolder, StatsManager.Instance.getStatsSource(), gameBase, this.firstRefresh, footer,  1, mConfig.shouldShowBgTeamThumb(), null);
            firstRefresh = false;
            // Recorded only after drawing, so both adjustGameLayout and the firstRefresh check
            // above compare against the previous update's status.
            mPreviousGameStatusType = gameBase.gameStatusType;
            mUpdatedGameId = gameBase.gameId;
        }
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(GameStateManager.GAME_STATE_UPDATE);
        // Uses the in-process LocalBroadcastManager, so only broadcasts sent within this app reach
        // the receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, intentFilter);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    private class GameStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            // The intent's contents are ignored; each broadcast simply re-reads the manager's
            // current state.
            updateWidgets(GameStateManager.Instance.getCurrentGameState());
        }
    }

}
