// Stand-in for the APK expansion zip library's APKExpansionSupport: opens the main and patch expansion files present on disk.
package com.google.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        ZipResourceFile zip = new ZipResourceFile();
        int[] versions = { mainVersion, patchVersion };
        for (int i = 0; i < 2; i++) {
            if (versions[i] > 0) {
                File file = new File(Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, i == 0, versions[i])));
                if (file.exists()) zip.addPatchFile(file.getPath());
            }
        }
        return zip;
    }
}
