/*
 * Walks through the config library, printing results to stdout. It parses a spot list and prints
 * each spot's and unit's settings. It then shows how an experiment override changes a config
 * node's typed reads and how a copy keeps that override. Finally it runs a loader through load,
 * cached load, a missing-unit failure and cancel. Failures are posted as JSON to a collector URL
 * pointed at a local HTTP server, whose handler queues each body so the example can wait for it.
 * The loader steps share one response object whose unitId is changed between calls.
 */
package com.fyber.inneractive.sdk;

import com.fyber.inneractive.sdk.analytics.events.AnalyticsAdErrorEvent;
import com.fyber.inneractive.sdk.config.*;
import com.fyber.inneractive.sdk.config.global.ConfigProvider;
import com.fyber.inneractive.sdk.config.placement.*;
import com.fyber.inneractive.sdk.config.remote.*;
import com.fyber.inneractive.sdk.config.settings.*;
import com.fyber.inneractive.sdk.external.*;
import com.fyber.inneractive.sdk.interfaces.AdLoaderListener;
import com.fyber.inneractive.sdk.loader.*;
import com.fyber.inneractive.sdk.response.AdResponse;
import com.fyber.inneractive.sdk.tracking.AdTracker;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Example of the ad-config library: mvn test -Dtest=AdConfigExample. */
@RunWith(RobolectricTestRunner.class)
public class AdConfigExample {
    /**
     * Single-quoted JSON, which org.json accepts. spot-1 includes labels outside the known sets
     * (bogus track, other vendor). The second spot has no id, like the spot SpotListConfigTest
     * expects to be dropped.
     */
    static final String SPOTS = "{'spots':[{'id':'spot-1','isActive':'true',"
            + "'display':{'unitDisplayType':'interstitial','close':true,'hide':5},'monitor':{'track':['impression','click','bogus']},"
            + "'video':{'muted':true,'skip':5},'viewability':{'playPct':50,'vendor':['om','other']},"
            + "'units':[{'id':'unit-1','spotId':'spot-1','display':{'unitDisplayType':'rewarded','refresh':30},"
            + "'native':{'unitDisplayType':'native'},'monitor':{'track':['complete']}}]},{'units':[{'id':'unit-x'}]}]}";

    /** Loads the unit the request or response names; fails when the config lacks it. */
    static class ExampleLoader extends BaseAdLoader<AdResponse, AdContent> {
        /**
         * Set by startLoading to the unit config the base loader resolves; null when the config
         * has no such unit.
         */
        AdUnitConfig unit;
        public void startLoading() {
            unit = getUnitConfig();
            // A missing unit is reported as a SERVER_INVALID_RESPONSE failure. That failure goes
            // to the callback and, as the collector step below shows, to the error collector.
            if (unit == null) {
                reportFailure(new InneractiveInfrastructureError(InneractiveErrorCode.SERVER_INVALID_RESPONSE, "unit not in config", null));
            }
        }
        protected String getAdType() { return "interstitial"; }
        @Override public void cancel() { super.cancel(); }
    }

    @Test
    public void run() throws Exception {
        // Sends Robolectric log output to stdout alongside the printed lines.
        ShadowLog.stream = System.out;
        System.out.println("== spot list");
        for (SpotConfig s : ConfigManager.update(new JSONObject(SPOTS))) {
            System.out.printf("spot %s active=%s display=%s close=%s hide=%s tracks=%s muted=%s skip=%s vendors=%s play=%s%%%n",
                    s.id, s.getActive(), s.display.displayType, s.display.closeable, s.display.hideDelay, s.monitor.tracks,
                    s.videoConfig.muted, s.videoConfig.skipDelay, s.viewability.vendors, s.viewability.playPercent);
            for (UnitConfig u : s.units) {
                System.out.printf("  unit %s of %s display=%s refresh=%s native=%s tracks=%s%n", u.id, u.spotId,
                        u.display.displayType, u.display.refreshInterval, u.nativeConfig.displayType, u.monitor.tracks);
            }
        }

        System.out.println("== config node");
        VideoPlayerConfig node = new VideoPlayerConfig();
        // Values are kept as text. getInt parses 5, and ratio is absent, so getDouble falls back
        // to 1.5.
        node.values.put("timeout", "5");
        node.values.put("mode", "none");
        System.out.printf("base: timeout=%d mode=%s ratio=%.1f (default)%n", node.getInt("timeout", 0),
                VideoPlayerConfig.PlayerMode.fromLabel(node.getString("mode")), node.getDouble("ratio", 1.5));
        // Listing experiment exp7 and putting an override under the same key makes reads prefer
        // the override: timeout becomes 9 and mode becomes open.
        ConfigOverride override = new ConfigOverride();
        override.values.put("timeout", 9);
        override.values.put("mode", "open");
        node.experiments.add(new Experiment("exp7"));
        node.params.put("exp7", override);
        System.out.printf("with exp7: timeout=%d mode=%s%n", node.getInt("timeout", 0), VideoPlayerConfig.PlayerMode.fromLabel(node.getString("mode")));
        ConfigNode copy = node.copy();
        System.out.printf("copy: %s timeout=%d%n", copy, copy.getInt("timeout", 0));

        System.out.println("== loader");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        // The handler reads the body and replies 204 with no body before queuing the body, so poll
        // below can wait for it.
        server.createContext("/events", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes());
            ex.sendResponseHeaders(HttpURLConnection.HTTP_NO_CONTENT, -1);
            ex.close();
            events.add(body);
        });
        server.start();
        AnalyticsAdErrorEvent.collectorUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
        AdLoaderListener.Callback callback = new AdLoaderListener.Callback() {
            public void onLoadFailed(InneractiveInfrastructureError e) { System.out.println("callback: load failed " + e.getErrorCode()); }
            public void onLoadCancelled() { System.out.println("callback: load cancelled"); }
        };
        // The provider offers only the copied node.
        ConfigProvider config = () -> List.of(copy);
        ExampleLoader loader = new ExampleLoader();
        AdResponse response = new AdResponse();
        // The request names unit-1 and the response names unit-x. As BaseAdLoaderTest expects, the
        // request's unit wins, so this prints unit-1 of spot-1.
        response.unitId = "unit-x";
        InneractiveAdRequest request = new InneractiveAdRequest("unit-1");
        loader.load(request, response, config, callback);
        System.out.println("load: unit " + loader.unit.unit.id + " of spot " + loader.unit.spot.id);
        // A cached load has no request, so the unit comes from response.unitId.
        response.unitId = "unit-1";
        loader.loadCached(response, config, false, callback);
        System.out.println("load cached: unit " + loader.unit.unit.id);
        // unit-gone is in no spot, so startLoading reports a failure. poll waits up to 10 s for
        // the resulting collector event.
        response.unitId = "unit-gone";
        loader.loadCached(response, config, true, callback);
        JSONObject event = new JSONObject(events.poll(10, TimeUnit.SECONDS));
        System.out.printf("collector got event %d for %s: %s (%s)%n", event.getInt("event"), event.getString("unit_id"),
                event.getString("message"), event.getString("extra_description"));
        // Loading again and then cancelling marks this request's tracker entry as cancelled.
        loader.load(request, response, config, callback);
        loader.cancel();
        System.out.println("tracker cancelled: " + AdTracker.getInstance().get(request.requestId).cancelled);
        server.stop(0);
    }
}
