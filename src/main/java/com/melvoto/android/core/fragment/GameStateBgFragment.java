package com.melvoto.android.core.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvoto.android.core.bll.GameStateManager;
import com.melvoto.android.core.bll.StatsManager;
import com.melvoto.android.core.sal.stats.GameBase;
import com.melvoto.android.core.sal.stats.StatsRequestType;

/**
 * A fragment without a view that follows the state of the live game in the background. It loads
 * the game state of the game given in its "gameId" argument (else the current one), again each time
 * the cached state has gone stale, and on each update of that state, stores each state in GameStateManager
 * and broadcasts GameStateManager.GAME_STATE_UPDATE so that the live score card and the schedule
 * redraw.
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
            GameStateManager.Instance.setCurrentGameState(game);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(GameStateManager.GAME_STATE_UPDATE));
        }
    }
}
