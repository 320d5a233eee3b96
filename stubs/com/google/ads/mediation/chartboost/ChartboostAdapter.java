// Stand-in for the AdMob Chartboost mediation adapter: ChartboostAdapter and the builder of its network extras.
package com.google.ads.mediation.chartboost;

import android.os.Bundle;

import com.chartboost.sdk.Chartboost;

public final class ChartboostAdapter {
    public static final class ChartboostExtrasBundleBuilder {
        private Chartboost.CBFramework framework;
        private String frameworkVersion;

        public ChartboostExtrasBundleBuilder setFramework(Chartboost.CBFramework framework, String version) {
            this.framework = framework;
            this.frameworkVersion = version;
            return this;
        }

        public Bundle build() {
            Bundle b = new Bundle();
            if (framework != null) b.putString("framework", framework.name());
            b.putString("framework_version", frameworkVersion);
            return b;
        }
    }
}
