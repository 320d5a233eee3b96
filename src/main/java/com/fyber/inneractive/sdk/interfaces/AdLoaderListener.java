/*
 * Contract for an ad content loader: load and loadCached take a response and the global config and
 * report failure or cancellation through Callback, and getContent returns the loaded content.
 */
package com.fyber.inneractive.sdk.interfaces;

import com.fyber.inneractive.sdk.config.global.ConfigProvider;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveInfrastructureError;
import com.fyber.inneractive.sdk.loader.AdContent;
import com.fyber.inneractive.sdk.response.AdResponse;

public interface AdLoaderListener {
    interface Callback {
        void onLoadFailed(InneractiveInfrastructureError error);

        void onLoadCancelled();
    }

    void reset();

    void load(InneractiveAdRequest request, AdResponse response, ConfigProvider config, Callback listener);

    void loadCached(AdResponse response, ConfigProvider config, boolean isVideo, Callback listener);

    AdContent getContent();
}
