/*
 * Base activity that publishes itself in a static Instance and owns the game renderer.
 */
package com.welbelia.common;

import android.app.Activity;

public abstract class GSPlayerActivity extends Activity {
	public static GSPlayerActivity Instance = null;

	protected GameRenderer _renderer;

	public GameRenderer getRenderer() {
		return _renderer;
	}

	/**
	 * Gives 0 while no activity or renderer exists yet.
	 */
	public static long getLuaState() {
		return (Instance != null && Instance._renderer != null) ? Instance._renderer.getLuaState() : 0;
	}

	public abstract void onAdFinished();
}
