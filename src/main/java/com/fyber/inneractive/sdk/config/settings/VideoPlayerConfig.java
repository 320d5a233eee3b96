/*
 * ConfigNode for the "video_player" settings section, with a PlayerMode enum that maps text labels
 * to player modes.
 */
package com.fyber.inneractive.sdk.config.settings;

public class VideoPlayerConfig extends ConfigNode {
	public static enum PlayerMode {
		NONE("none"),
		OPEN("open");

		public String label;

		PlayerMode(String label) { this.label = label; }

		/**
		 * Matching ignores case, and any label that matches no mode gives NONE: "OPEN" gives OPEN,
		 * and "x" gives NONE. label must be non-null, since equalsIgnoreCase is called on it.
		 */
		public static PlayerMode fromLabel(String label) {
			PlayerMode mode = NONE;
			for(PlayerMode iter : PlayerMode.values()) {
				if(label.equalsIgnoreCase(iter.label)) {
					mode = iter;
					break;
				}
			}
			return mode;
		}
	}

	public static final PlayerMode defaultMode = PlayerMode.NONE;

	public VideoPlayerConfig() {
		super("video_player");
	}

	@Override
	public final ConfigNode copy() {
		VideoPlayerConfig copy = new VideoPlayerConfig();
		copyTo(copy);
		return copy;
	}
}
