/*
 * Returns the calling thread's current stack trace as one bracketed, comma-separated string.
 */
package com.fyber.inneractive.sdk.util;

import java.util.Arrays;

public final class Utils {
    private Utils() {
    }

    public static String getCurrentStackTrace() {
        return Arrays.toString(Thread.currentThread().getStackTrace());
    }
}
