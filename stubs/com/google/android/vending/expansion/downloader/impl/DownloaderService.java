// Stand-in for the APK expansion DownloaderService. No download server can be reached here: a requested download
// reports STATE_FAILED_FETCHING_URL. State and progress reach BroadcastDownloaderClient as broadcasts.
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class DownloaderService {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_FAILED_FETCHING_URL = 16;

    static final String ACTION_STATE = "com.google.android.vending.expansion.downloader.STATE";
    static final String ACTION_PROGRESS = "com.google.android.vending.expansion.downloader.PROGRESS";

    public static int startDownloadServiceIfRequired(Context context, String channel, PendingIntent notification,
            byte[] salt, String publicKey) throws PackageManager.NameNotFoundException {
        // Ignores its arguments and checks nothing on disk, so it always sends
        // STATE_FAILED_FETCHING_URL and returns DOWNLOAD_REQUIRED, whereas the library returns
        // NO_DOWNLOAD_REQUIRED when the expansion files exist.
        sendState(context, STATE_FAILED_FETCHING_URL);
        return DOWNLOAD_REQUIRED;
    }

    public static void sendState(Context context, int state) {
        send(context, new Intent(ACTION_STATE).putExtra("state", state));
    }

    public static void sendProgress(Context context, long overallProgress, long overallTotal) {
        send(context, new Intent(ACTION_PROGRESS).putExtra("progress", overallProgress).putExtra("total", overallTotal));
    }

    private static void send(final Context context, final Intent intent) {
        intent.setPackage(context.getPackageName());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                context.sendBroadcast(intent);
            }
        });
    }
}
