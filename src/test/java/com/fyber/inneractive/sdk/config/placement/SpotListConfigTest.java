/*
 * Tests SpotListConfig.parseSpots on single-quoted JSON. Spots without an id are dropped along
 * with their units, nested sections map to typed fields, and enum labels match regardless of case.
 * Missing sections stay null and missing lists become empty. Unknown enum labels are left out
 * rather than failing the parse.
 */
package com.fyber.inneractive.sdk.config.placement;

import static org.junit.Assert.*;

import com.fyber.inneractive.sdk.config.enums.Track;
import com.fyber.inneractive.sdk.config.enums.UnitDisplayType;
import com.fyber.inneractive.sdk.config.enums.Vendor;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

public class SpotListConfigTest {
	private static List<SpotConfig> parse(String json) throws Exception {
		return SpotListConfig.parseSpots(new JSONObject(json));
	}

	@Test
	public void parsesSpotsWithIdsAndTheirUnits() throws Exception {
		// The first spot has no id, so only s1 survives. Lowercase impression and uppercase CLICK
		// both match, and the label om maps to OPEN_MEASUREMENT.
		List<SpotConfig> spots = parse("{'spots':[{'units':[{'id':'u0'}]},{'id':'s1','monitor':{'track':['impression','CLICK']},"
				+ "'viewability':{'playPct':50,'vendor':['om']},'units':[{'id':'u1','spotId':'s1',"
				+ "'display':{'unitDisplayType':'banner','close':false,'refresh':30},'native':{'unitDisplayType':'native'},'video':{'skip':5}}]}]}");
		assertEquals(1, spots.size());
		SpotConfig spot = spots.get(0);
		assertEquals(Set.of(Track.IMPRESSION, Track.CLICK), spot.monitor.tracks);
		assertEquals(Set.of(Vendor.OPEN_MEASUREMENT), spot.viewability.vendors);
		UnitConfig unit = spot.units.get(0);
		assertEquals("s1", unit.spotId);
		assertEquals(UnitDisplayType.BANNER, unit.display.displayType);
		assertEquals(Integer.valueOf(30), unit.display.refreshInterval);
		assertEquals(UnitDisplayType.NATIVE, unit.nativeConfig.displayType);
		assertEquals(Integer.valueOf(5), unit.videoConfig.skipDelay);
	}

	@Test
	public void missingKeysLeaveNullsAndUnknownEnumValuesAreDropped() throws Exception {
		// No spots key yields an empty list rather than an error.
		assertTrue(parse("{}").isEmpty());
		SpotConfig bare = parse("{'spots':[{'id':'s'}]}").get(0);
		assertNull(bare.display);
		assertNull(bare.monitor);
		assertNull(bare.videoConfig);
		assertNull(bare.viewability);
		assertTrue(bare.units.isEmpty());
		// Every label here except complete is unknown to its enum.
		SpotConfig spot = parse("{'spots':[{'id':'s','display':{'unitDisplayType':'huge'},'native':{'unitDisplayType':'huge'},"
				+ "'monitor':{'track':['nope','','complete']},'video':{},'viewability':{'vendor':['other']}}]}").get(0);
		// An unknown display type still creates the display object, with null fields.
		assertNull(spot.display.displayType);
		assertNull(spot.display.closeable);
		// The same unknown label under native leaves nativeConfig itself null.
		assertNull(spot.nativeConfig);
		// nope and the empty label are dropped, and complete maps to VIDEO_COMPLETE.
		assertEquals(Set.of(Track.VIDEO_COMPLETE), spot.monitor.tracks);
		// An empty video object creates a config whose fields are null.
		assertNull(spot.videoConfig.muted);
		assertNull(spot.viewability.pausePercent);
		assertTrue(spot.viewability.vendors.isEmpty());
	}
}
