/*
 * Debug logging under a fixed tag, formatting the message with String.format before logging.
 */
package com.fyber.inneractive.sdk.util;

import android.util.Log;

public final class IAlog {
    private static final String TAG = "Inneractive";

    private IAlog() {
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }
}
