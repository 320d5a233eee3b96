/*
 * Holds the state of one ad load (request, typed response, loaded content, unit config and a
 * callback) and passes control to the subclass through startLoading. load stores every field
 * before startLoading runs, so subclass code can rely on getUnitConfig, adConfig and the callback.
 * reportFailure and cancel report results back through that callback. loadCached goes through load
 * with no request, so the unit config comes from the response's unit id.
 */
package com.fyber.inneractive.sdk.loader;

import com.fyber.inneractive.sdk.analytics.EventType;
import com.fyber.inneractive.sdk.analytics.events.AnalyticsAdErrorEvent;
import com.fyber.inneractive.sdk.analytics.events.EventBuilder;
import com.fyber.inneractive.sdk.config.AdUnitConfig;
import com.fyber.inneractive.sdk.config.ConfigManager;
import com.fyber.inneractive.sdk.config.global.ConfigProvider;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveError;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveInfrastructureError;
import com.fyber.inneractive.sdk.interfaces.AdLoaderListener;
import com.fyber.inneractive.sdk.response.AdResponse;
import com.fyber.inneractive.sdk.tracking.AdTracker;
import com.fyber.inneractive.sdk.util.IAlog;
import com.fyber.inneractive.sdk.util.Utils;

import java.util.Arrays;

/**
 * Base ad loader class. Contains some generic functionality and definitions.
 */
public abstract class BaseAdLoader<Response extends AdResponse, Content extends AdContent> implements AdLoaderListener {

    /**
     * Null on the cached path; getUnitConfig and cancel branch on this.
     */
    protected InneractiveAdRequest request;
    protected Response             response;
    protected Content              content;

    protected AdUnitConfig defaultUnitConfig;
    protected ConfigProvider adConfig;

    private Callback listener;
    /**
     * Written only by loadCached, from its isVideo argument.
     */
    protected boolean cached = false;

    @Override
    public void reset() {
        this.request = null;
        this.response = null;
        this.content = null;
        this.listener = null;
        this.defaultUnitConfig = null;
    }

    @Override
    public final void load(InneractiveAdRequest request, AdResponse response, ConfigProvider config, Callback listener) {
        this.request = request;
        // The cast is unchecked under erasure, so a response of the wrong subtype is not caught at
        // this line.
        this.response = (Response) response;
        this.listener = listener;
        this.adConfig = config;
        // Without a request, the ad unit config is taken from the ad response.
        if (this.request == null) {
            this.defaultUnitConfig = ConfigManager.getAdUnitConfig(response.unitId);
        }
        startLoading();
    }

    @Override
    public final void loadCached(AdResponse response, ConfigProvider config, boolean isVideo, Callback listener) {
        this.cached = isVideo;
        load(null, response, config, listener);
    }

    @Override
    public final Content getContent() {
        return content;
    }

    protected final AdUnitConfig getUnitConfig() {
        // A live request supplies its selected unit config; a cached load falls back to the one
        // looked up in load.
        return request == null ? defaultUnitConfig : request.getSelectedUnitConfig();
    }

    protected final void reportError(InneractiveError error) {
        // Reads adConfig, so this is only valid after load has set it.
        new LoadErrorReporter<>(response, request, getAdType(), adConfig.getConfig()).report(error);
    }

    protected void cancel() {
        if (request != null) {
            // A tracker entry exists per request id, so a cached load without a request has
            // nothing to mark.
            AdTracker.getInstance().get(request.requestId).markCancelled();
        }
        if (this.listener != null) {
            this.listener.onLoadCancelled();
        }
    }

    protected final void reportFailure(InneractiveInfrastructureError error) {
        if (listener == null) {
            return;
        }
        InneractiveErrorCode errorCode = error.getErrorCode();
        // The failure event fires only for error codes counted in failed metrics, and only when
        // there is no content yet, or the content asks for load failures to be reported, or it is
        // a video ad.
        if (errorCode.getMetricable() == InneractiveErrorCode.Metricable.INCLUDED_IN_FAILED_METRICS &&
                (content == null || content.shouldReportLoadFailure() || content.isVideoAd())) {
            IAlog.debug("Firing Event 801 - AdLoadFailed - errorCode - %s", errorCode);
            String description;
            // The cause's stack trace is preferred; without a cause, the stack at this call is
            // recorded instead.
            if (error.getCause() != null) {
                description = Arrays.toString(error.getCause().getStackTrace());
            } else {
                description = Utils.getCurrentStackTrace();
            }
            AnalyticsAdErrorEvent analyticsEvent = new AnalyticsAdErrorEvent(EventType.IA_AD_LOAD_FAILED, request, response);
            analyticsEvent.addParams(new EventBuilder()
                    .put("message", errorCode.toString())
                    .put("description", description)
                    .put("extra_description", error.description()));
            analyticsEvent.send();
        }
        // The callback hears of every failure, whether or not the analytics event was sent.
        listener.onLoadFailed(error);
    }

    public abstract void startLoading();

    protected abstract String getAdType();
}
