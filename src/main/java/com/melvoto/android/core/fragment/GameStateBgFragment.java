package com.melvoto.android.core.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvoto.android.core.bll.GameStateManager;
import com.melvoto.android.core.bll.StatsManager;
import com.melvoto.android.core.interfaces.AppEvent;
import com.melvoto.android.core.sal.stats.GameBase;
import com.melvoto.android.core.sal.stats.GameStatusType;
import com.melvoto.android.core.sal.stats.StatsRequestType;

/**
 * A fragment without a view that follows the state of the live game in the background. It loads
 * the game state of the game given in its "gameId" argument (else the current one), again each time
 * the cached state has gone stale, and on each update of that state, stores each state in
 * GameStateManager and broadcasts GameStateManager.GAME_STATE_UPDATE so that the live score card
 * and the schedule redraw. A change of the followed game's state is also broadcast as its AppEvent.
 */
public class GameStateBgFragment extends StatsBaseFragment<GameBase>
{
    public GameStateBgFragment()
    {
        mLogTag = "GAME_STATE_BG_FRAGMENT";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String gameId = (getArguments() == null) ? null : getArguments().getString("gameId");

        // Before the live game is known (on the first start), the current game state is followed:
        // the live game, or the next one.
        initLoader(LoaderID.GameState.getValue(), StatsRequestType.GameState, TextUtils.isEmpty(gameId) ? null : gameId, false, StatsManager.GAME_STATE_MAX_AGE_SEC);
    }

    @Override
    protected void updateUI(GameBase game)
    {
        if (game != null && getActivity() != null)
        {
            GameBase last = GameStateManager.Instance.getCurrentGameState();
            GameStateManager.Instance.setCurrentGameState(game);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(GameStateManager.GAME_STATE_UPDATE));
            sendAppEvent(last, game);
        }
    }

    /**
     * Broadcasts the AppEvent of the change from the last state of the same game to this one: its
     * start or end, a later period's start, a period's end (its clock run down to zero) or a
     * higher score. The EventID names that one change, so the receivers drop a repeat of it.
     */
    private void sendAppEvent(GameBase last, GameBase game)
    {
        if (last == null || game.gameId == null || !game.gameId.equals(last.gameId) || game.homeTeam == null
                || game.awayTeam == null || last.homeTeam == null || last.awayTeam == null)
        {
            return;
        }
        GameStatusType status = GameStatusType.fromStr(game.gameStatus);
        boolean live = status == GameStatusType.HasStarted;
        boolean wasLive = GameStatusType.fromStr(last.gameStatus) == GameStatusType.HasStarted;
        String action = null;
        String name = null;
        String change = "";
        if (live && !wasLive)
        {
            action = AppEvent.GAME_START;
            name = "GameStart";
        }
        else if (wasLive && status == GameStatusType.Final)
        {
            action = AppEvent.GAME_END;
            name = "GameEnd";
        }
        else if (live && game.period > last.period)
        {
            action = AppEvent.PERIOD_START;
            name = "PeriodStart";
            change = "/" + game.period;
        }
        else if (live && isClockOut(game.clock) && !isClockOut(last.clock))
        {
            action = AppEvent.PERIOD_END;
            name = "PeriodEnd";
            change = "/" + game.period;
        }
        else if (live && game.homeTeam.score + game.awayTeam.score > last.homeTeam.score + last.awayTeam.score)
        {
            action = AppEvent.SCORE_CHANGE;
            name = "ScoreChange";
            change = "/" + game.awayTeam.score + "-" + game.homeTeam.score;
        }
        if (action != null)
        {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(action)
                    .putExtra(AppEvent.EXTRA_EVENT_ID, game.gameId + "/" + name + change)
                    .putExtra(AppEvent.EXTRA_EVENT_NAME, name));
        }
    }

    /**
     * True for a clock that shows only zeros, such as "00:00".
     */
    private static boolean isClockOut(String clock)
    {
        return !TextUtils.isEmpty(clock) && clock.replaceAll("[0:.]", "").isEmpty();
    }
}
