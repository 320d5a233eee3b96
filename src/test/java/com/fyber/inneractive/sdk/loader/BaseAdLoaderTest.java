/*
 * Tests the base ad loader against a local collector server. It covers unit choice from request or
 * response, which failures reach the callback and which reach the collector, and cancellation.
 * start sets up the server and points the collector URL at it. It then loads a two-unit spot
 * config and a request-config node carrying override e9, and calls load. next blocks up to 10 s
 * for the next posted event body. Callbacks are recorded in calls in arrival order.
 */
package com.fyber.inneractive.sdk.loader;

import static org.junit.Assert.*;

import com.fyber.inneractive.sdk.analytics.events.AnalyticsAdErrorEvent;
import com.fyber.inneractive.sdk.config.AdUnitConfig;
import com.fyber.inneractive.sdk.config.ConfigManager;
import com.fyber.inneractive.sdk.config.remote.ConfigOverride;
import com.fyber.inneractive.sdk.config.settings.AdRequestConfig;
import com.fyber.inneractive.sdk.external.*;
import com.fyber.inneractive.sdk.interfaces.AdLoaderListener;
import com.fyber.inneractive.sdk.response.AdResponse;
import com.fyber.inneractive.sdk.tracking.AdTracker;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseAdLoaderTest {
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    final List<String> calls = new ArrayList<>();
    final AdLoaderListener.Callback callback = new AdLoaderListener.Callback() {
        public void onLoadFailed(InneractiveInfrastructureError error) { calls.add("failed " + error.getErrorCode()); }
        public void onLoadCancelled() { calls.add("cancelled"); }
    };

    /**
     * Records the unit config the base class resolves when loading starts.
     */
    static class Loader extends BaseAdLoader<AdResponse, AdContent> {
        AdUnitConfig chosen;
        public void startLoading() { chosen = getUnitConfig(); }
        protected String getAdType() { return "banner"; }
    }

    HttpServer server;

    @After
    public void stop() { server.stop(0); }

    Loader start(String responseUnit, InneractiveAdRequest request) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes());
            ex.sendResponseHeaders(HttpURLConnection.HTTP_NO_CONTENT, -1);
            ex.close();
            events.add(body);
        });
        server.start();
        AnalyticsAdErrorEvent.collectorUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/e";
        // Spot s has units u1 and u2, so either the request or the response can name a valid unit.
        ConfigManager.update(new JSONObject("{'spots':[{'id':'s','units':[{'id':'u1'},{'id':'u2'}]}]}"));
        AdRequestConfig node = new AdRequestConfig();
        // Only params gets e9. Reported events still list it as ad_request.e9.
        node.params.put("e9", new ConfigOverride());
        AdResponse response = new AdResponse();
        response.unitId = responseUnit;
        Loader loader = new Loader();
        loader.load(request, response, () -> List.of(node), callback);
        return loader;
    }

    JSONObject next() throws Exception {
        return new JSONObject(events.poll(10, TimeUnit.SECONDS));
    }

    static InneractiveInfrastructureError error(InneractiveErrorCode code, String text) {
        return new InneractiveInfrastructureError(code, text, null);
    }

    @Test
    public void loadChoosesUnitReportsFailureAndErrorAndCancels() throws Exception {
        // Request names u2 and response names u1. The chosen unit is u2, so the request takes
        // precedence.
        InneractiveAdRequest request = new InneractiveAdRequest("u2");
        Loader loader = start("u1", request);
        assertEquals("u2", loader.chosen.unit.id);
        // reportFailure calls onLoadFailed and posts event 801 with the request id and the error
        // code name as message.
        loader.reportFailure(error(InneractiveErrorCode.LOAD_TIMEOUT, "slow"));
        JSONObject event = next();
        assertEquals(801, event.getInt("event"));
        assertEquals(request.requestId, event.getString("request_id"));
        assertEquals("LOAD_TIMEOUT", event.getString("message"));
        // reportError posts an event carrying the ad type and experiments but adds nothing to
        // calls. calls therefore ends with just the failure and the cancel.
        loader.reportError(new InneractiveError(InneractiveErrorCode.NO_FILL, "bad"));
        event = next();
        assertEquals("banner", event.getString("ad_type"));
        assertEquals("ad_request.e9", event.getJSONArray("experiments").getString(0));
        loader.cancel();
        assertTrue(AdTracker.getInstance().get(request.requestId).cancelled);
        assertEquals(List.of("failed LOAD_TIMEOUT", "cancelled"), calls);
    }

    @Test
    public void failureIsMetricOnlyForIncludedCodesAndReportableContent() throws Exception {
        // With a null request the response's u1 is chosen.
        Loader loader = start("u1", null);
        assertEquals("u1", loader.chosen.unit.id);
        // NO_FILL reaches the callback but posts nothing; the first collector event is the video
        // one.
        loader.reportFailure(error(InneractiveErrorCode.NO_FILL, "none"));
        // This content declines load-failure reports. isVideoAd becomes true only once more than
        // one callback is recorded, so of the two connection errors only the second counts as
        // video.
        loader.content = new AdContent() {
            public boolean shouldReportLoadFailure() { return false; }
            public boolean isVideoAd() { return calls.size() > 1; }
        };
        loader.reportFailure(error(InneractiveErrorCode.CONNECTION_ERROR, "quiet"));
        loader.reportFailure(error(InneractiveErrorCode.CONNECTION_ERROR, "video"));
        assertEquals("video", next().getString("extra_description"));
        // A further 300 ms with no event shows that the quiet failure posted nothing.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        // All three failures still reached the callback.
        assertEquals(3, calls.size());
    }
}
