// Stand-in for the Google Mobile Ads SDK: AdRequest, the targeting, test devices and network extras of one ad load.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    /**
     * Package-private here; the library exposes an adapter's extras through
     * getNetworkExtrasBundle(Class).
     */
    final Map<Class<?>, Bundle> extras;
    final Set<String> testDevices;

    private AdRequest(Builder b) {
        extras = new LinkedHashMap<>(b.extras);
        testDevices = new LinkedHashSet<>(b.testDevices);
    }

    public static final class Builder {
        private final Map<Class<?>, Bundle> extras = new LinkedHashMap<>();
        private final Set<String> testDevices = new LinkedHashSet<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.put(adapterClass, networkExtras);
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() { return new AdRequest(this); }
    }
}
