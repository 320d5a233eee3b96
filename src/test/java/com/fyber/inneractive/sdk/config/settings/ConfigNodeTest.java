/*
 * Tests config nodes. Base values live in values, and an experiment listed in experiments with an
 * override in params takes precedence over them. A copy keeps the override after the source's
 * params are cleared. Typed getters parse stored text, trim spaces and return the default for
 * unparsable or missing keys.
 */
package com.fyber.inneractive.sdk.config.settings;

import static org.junit.Assert.*;

import com.fyber.inneractive.sdk.config.remote.ConfigOverride;
import com.fyber.inneractive.sdk.config.remote.Experiment;
import com.fyber.inneractive.sdk.config.settings.VideoPlayerConfig.PlayerMode;

import org.junit.Test;

public class ConfigNodeTest {
	@Test
	public void experimentOverridesBaseValuesAndCopyKeepsThem() {
		VideoPlayerConfig node = new VideoPlayerConfig();
		node.values.put("mode", "none");
		node.values.put("timeout", 5);
		ConfigOverride override = new ConfigOverride();
		override.values.put("mode", "OPEN");
		node.experiments.add(new Experiment("e1"));
		node.params.put("e1", override);
		// Copied before params.clear(). Afterwards the source reads none while the copy still
		// reads OPEN, so the copy does not share the source's params map.
		ConfigNode copy = node.copy();
		node.params.clear();
		// fromLabel ignores case: none gives NONE and OPEN gives OPEN. An unknown label such as
		// other also gives NONE.
		assertEquals(PlayerMode.NONE, PlayerMode.fromLabel(node.getString("mode")));
		assertEquals(PlayerMode.OPEN, PlayerMode.fromLabel(copy.getString("mode")));
		assertEquals(5, copy.getInt("timeout", 0));
	}

	@Test
	public void typedGettersReadTextAndFallBackToDefaults() {
		AdRequestConfig node = new AdRequestConfig();
		// " 7" parses to 7 once trimmed, and TRUE reads as true. "seven" fails every typed parse,
		// so the defaults 3, true and 1.0 come back.
		node.values.put("n", " 7");
		node.values.put("bad", "seven");
		node.values.put("on", "TRUE");
		assertEquals(7, node.getInt("n", 0));
		assertEquals(3, node.getInt("bad", 3));
		assertTrue(node.getBoolean("on", false));
		assertTrue(node.getBoolean("bad", true));
		assertEquals(1.0, node.getDouble("bad", 1.0), 0.0);
		assertEquals("d", node.getString("missing", "d"));
		assertEquals(PlayerMode.NONE, PlayerMode.fromLabel("other"));
	}
}
