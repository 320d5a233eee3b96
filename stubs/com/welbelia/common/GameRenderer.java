// Stand-in for the game engine's renderer bridge (native GL thread): posted work runs at once, raised events go to GameState.
package com.welbelia.common;

public class GameRenderer {
	private final long _luaState;

	public GameRenderer(AssetHelper assets) {
		_luaState = GameState.open(assets.getAssetStream(GameState.TABLES_FILE));
	}

	public long getLuaState() {
		return _luaState;
	}

	public void threadSafeRaiseEvent(Runnable runnable) {
		runnable.run();
	}

	public void threadSafeRaiseEvent(String name, String[] args, int count) {
		GameState.RaiseExternalEvent(_luaState, name, args, count);
	}
}
