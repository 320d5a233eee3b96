/*
 * Turns a load error into an ad-load-failed analytics event and sends it. The reporter is built
 * once with the response, request, ad type and config nodes; report gathers one id per node
 * parameter, adds the error code, description and ad type, and the event posts itself on a
 * background thread.
 */
package com.fyber.inneractive.sdk.loader;

import com.fyber.inneractive.sdk.analytics.EventType;
import com.fyber.inneractive.sdk.analytics.events.AnalyticsAdErrorEvent;
import com.fyber.inneractive.sdk.analytics.events.EventBuilder;
import com.fyber.inneractive.sdk.config.settings.ConfigNode;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveError;
import com.fyber.inneractive.sdk.response.AdResponse;

import org.json.JSONArray;

import java.util.List;

/** Reports an error met while loading an ad, with the ad type and the experiments in force. */
class LoadErrorReporter<Response extends AdResponse> {
    private final Response response;
    private final InneractiveAdRequest request;
    private final String adType;
    private final List<ConfigNode> config;

    LoadErrorReporter(Response response, InneractiveAdRequest request, String adType, List<ConfigNode> config) {
        this.response = response;
        this.request = request;
        this.adType = adType;
        this.config = config;
    }

    void report(InneractiveError error) {
        JSONArray experiments = new JSONArray();
        if (config != null) {
            for (ConfigNode node : config) {
                // Each parameter key becomes nodeId.key, so node n1 with keys a and b adds n1.a
                // and n1.b; a null config sends an empty list.
                for (String expid : node.params.keySet()) {
                    experiments.put(node.id + "." + expid);
                }
            }
        }
        AnalyticsAdErrorEvent event = new AnalyticsAdErrorEvent(EventType.IA_AD_LOAD_FAILED, request, response);
        // String.valueOf turns a null error code into the text null rather than failing.
        event.addParams(new EventBuilder()
                .put("message", String.valueOf(error.getErrorCode()))
                .put("extra_description", error.description())
                .put("ad_type", adType)
                .put("experiments", experiments));
        event.send();
    }
}
