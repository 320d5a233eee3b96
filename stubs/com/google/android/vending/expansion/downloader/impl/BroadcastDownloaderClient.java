// Stand-in for the APK expansion BroadcastDownloaderClient: receives the DownloaderService stand-in's state and progress broadcasts.
package com.google.android.vending.expansion.downloader.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

public abstract class BroadcastDownloaderClient {
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloaderService.ACTION_STATE.equals(intent.getAction())) {
                onDownloadStateChanged(intent.getIntExtra("state", 0));
            } else {
                // Progress carries only total and progress here; the library's
                // DownloadProgressInfo also holds time remaining and current speed.
                onDownloadProgress(new DownloadProgressInfo(intent.getLongExtra("total", 0), intent.getLongExtra("progress", 0)));
            }
        }
    };

    public void register(Context context) {
        if (registered) return;
        IntentFilter filter = new IntentFilter(DownloaderService.ACTION_STATE);
        filter.addAction(DownloaderService.ACTION_PROGRESS);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        registered = true;
    }

    public void unregister(Context context) {
        if (!registered) return;
        context.unregisterReceiver(receiver);
        registered = false;
    }

    public abstract void onDownloadStateChanged(int newState);

    public abstract void onDownloadProgress(DownloadProgressInfo progress);
}
