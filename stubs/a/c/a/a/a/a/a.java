// Stand-in for the Open Measurement SDK's activation entry point (obfuscated name as the code writes it).
package a.c.a.a.a.a;

import android.content.Context;

public final class a {
    private static boolean active;

    /** Activates the SDK for the application. */
    public static void a(Context context) {
        if (context == null) throw new IllegalArgumentException("Application Context cannot be null");
        active = true;
    }

    public static boolean b() {
        return active;
    }
}
