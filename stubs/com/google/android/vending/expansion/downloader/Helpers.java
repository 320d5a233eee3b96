// Stand-in for the APK expansion downloader library's Helpers: expansion file names, paths and checks.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;

public class Helpers {
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + c.getPackageName() + File.separator + fileName;
    }

    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (!file.exists()) return false;
        if (file.length() == fileSize) return true;
        if (deleteFileOnMismatch) file.delete();
        return false;
    }

    /**
     * Only STATE_FAILED_FETCHING_URL gets its own text here and every other state the platform's
     * unknownName, whereas the library maps each state to its own string.
     */
    public static int getDownloaderStringResourceIDFromState(int state) {
        return state == DownloaderService.STATE_FAILED_FETCHING_URL ? android.R.string.httpErrorBadUrl : android.R.string.unknownName;
    }

    public static String getDownloadProgressPercent(long overallProgress, long overallTotal) {
        return overallTotal == 0 ? "" : (overallProgress * 100 / overallTotal) + "%";
    }
}
