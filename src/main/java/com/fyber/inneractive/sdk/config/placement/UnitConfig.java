/*
 * Plain holder for one unit's settings: its id, its spot id and its optional sub-configs.
 */
package com.fyber.inneractive.sdk.config.placement;

public final class UnitConfig {
	public String             id;
	public String             spotId;

	public DisplayConfig      display;
	public TrackConfig        monitor;
	public NativeConfig       nativeConfig;
	public VideoConfig        videoConfig;
	public ViewabilityConfig  viewability;
}
