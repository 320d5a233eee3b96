/*
 * Small contracts for configs that supply a video config or an active value.
 */
package com.fyber.inneractive.sdk.config.placement;

public interface ConfigContract {
	interface VideoSource {
		VideoConfig getVideoConfig();
	}

	interface Activatable {
		String getActive();
	}
}
