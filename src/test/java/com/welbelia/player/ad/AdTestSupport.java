package com.welbelia.player.ad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.welbelia.common.GameState;
import com.welbelia.player.GSGameWrapperActivity;
import com.welbelia.player.ad.chartboost.ChartboostCommon;
import com.welbelia.player.ad.ironsource.IronSourceCommon;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.time.Duration;

/** Starts the player (as setup() does) with a private adproviders.json naming the fullscreen provider, and acts as the engine's clock. */
public final class AdTestSupport {
    /** The player as another build has it: its string setting named {@code name} reads {@code value}. */
    public static class SettingBuild extends GSGameWrapperActivity {
        public static String name, value;
        private Resources _res;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            if (_res == null) _res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return name.equals(base.getResourceEntryName(id)) ? value : base.getString(id);
                }
            };
            return _res;
        }
    }

    public static GSGameWrapperActivity launch(String fullscreenProvider, boolean network) throws Exception {
        return launch(fullscreenProvider, network, true);
    }

    /** Not started: only onCreate has run, so the ads asked for in it have not loaded yet. */
    public static GSGameWrapperActivity launch(String fullscreenProvider, boolean network, boolean started) throws Exception {
        return launchWith("{\"providers\":[{\"provider\":\"" + fullscreenProvider + "\",\"percentToUse\":100,"
                + "\"showAtStart\":true,\"showBetweenScenes\":true,\"secsBetweenViews\":0}]}", network, started);
    }

    /** As launch, with the given adproviders.json text (null: no private file). */
    public static GSGameWrapperActivity launchWith(String adProviders, boolean network, boolean started) throws Exception {
        ChartboostCommon.INSTANCE = null;
        IronSourceCommon.INSTANCE = null;
        Context app = RuntimeEnvironment.getApplication();
        if (adProviders != null) try (OutputStream out = app.openFileOutput("adproviders.json", Context.MODE_PRIVATE)) {
            out.write(adProviders.getBytes("UTF-8"));
        }
        if (!network) shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<GSGameWrapperActivity> c = Robolectric.buildActivity(GSGameWrapperActivity.class).create();
        GSGameWrapperActivity activity = (started ? c.start().postCreate(null).resume().visible() : c).get();
        GameState.events.clear();
        return activity;
    }

    /** Lets posted SDK work run and two seconds pass (the interval rule needs time between ads). */
    public static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); }

    public static String log(String tag) {
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) b.append(item.msg).append('\n');
        return b.toString();
    }
}
