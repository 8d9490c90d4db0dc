/*
 * Holds the current game snapshot under synchronized access, while live game status and id lookups
 * are delegated to StatsManager.
 */
package com.melvoto.android.core.bll;

import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.sal.stats.GameBase;
import com.melvoto.android.core.sal.stats.GameStatusType;

public enum GameStateManager {
	
	Instance;

	/**
	 * Built from the app package name when the enum is first initialised, so CoreApplication must
	 * already have an instance by then.
	 */
	public static final String GAME_STATE_UPDATE = CoreApplication.getInstance().getAppPackageName() + ".GAME_STATE_UPDATE";
	
	private GameBase mGameBase;

    public GameStatusType getGameStatus() { return StatsManager.Instance.GetGameStatus();	}

    public String GetLiveGameId() {	return StatsManager.Instance.GetLiveGameId(); }

    public synchronized GameBase getCurrentGameState() { return this.mGameBase;	}
	
	public synchronized void setCurrentGameState(GameBase gameBase) {
		this.mGameBase = gameBase;
	}
	
}
