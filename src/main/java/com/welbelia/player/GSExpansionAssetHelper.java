/*
 * Locates, downloads and reads a Google Play expansion zip for the game. The constructor reads the
 * version code, patch flag and expected size from resources; if the file is not already on disk,
 * it starts the downloader service. The inner DownloaderClient then sets _assetDownloaded and
 * calls initGame on the hosting activity when the download completes. Asset lookups open the zip
 * through getExpansionAssets; getAssetFd and getAssetStream fall back to the base AssetHelper when
 * the zip cannot serve a path. onStart and onStop register and release the download broadcast
 * receiver alongside the activity lifecycle.
 */
package com.welbelia.player;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.welbelia.common.AssetHelper;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.BroadcastDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.google.android.vending.expansion.zipfile.APKExpansionSupport;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class GSExpansionAssetHelper extends AssetHelper {
    protected int _versionCode;
    /**
     * When true, _versionCode names the patch file and the main version is treated as 0; otherwise
     * it names the main file.
     */
    protected boolean _usePatchVersion;
    protected ZipResourceFile _expansionAssets;
    /**
     * Read by isAssetsAvailable and set true in three places: the on-disk size check,
     * startDownload when no download is required, or the downloader client on completion.
     */
    protected boolean _assetDownloaded;
    private final DownloaderClient _downloaderClient;
    private static String LOG_TAG = "GSExpansionAssetHelper";

    public GSExpansionAssetHelper(Context context, AssetManager assetManager, boolean useAssetManagerForGames) {
        super(context, assetManager, useAssetManagerForGames);
        this._downloaderClient = new DownloaderClient();
        this._versionCode = 0;
        this._usePatchVersion = false;
        this._expansionAssets = null;
        this._assetDownloaded = false;

        Resources resources = context.getResources();
        // A version code of 0 or less disables the expansion file entirely: nothing is checked or
        // downloaded, and _assetDownloaded stays false.
        this._versionCode = resources.getInteger(R.integer.GPlayXFVersionCode);

        if (this._versionCode > 0) {
            Log.d(LOG_TAG, "Version code defined, let's used the expansion file!");
            this._usePatchVersion = resources.getBoolean(R.bool.GPlayXFUsePatchVersion);
            // The second argument asks for the main file's name, so it is the inverse of the patch
            // flag.
            String fileName = Helpers.getExpansionAPKFileName(context, !this._usePatchVersion, this._versionCode);
            int fileSize = resources.getInteger(R.integer.GPlayXFSize);

            Log.d(LOG_TAG, "Path looking for: " + Helpers.generateSaveFileName(context, fileName));
            Log.d(LOG_TAG, "With size: " + Integer.toString(fileSize));
            // Presence is judged against the configured GPlayXFSize, not just the file's
            // existence.
            this._assetDownloaded = Helpers.doesFileExist(_context, fileName, fileSize, true);

            if (!this._assetDownloaded) {
                Log.d(LOG_TAG, "Expansion file not present, downloading...");
                this.startDownload();
            }
        }
    }

    /**
     * Recomputes everything from resources rather than from the fields, so the result does not
     * depend on the constructor's setup; it returns null when the version code is 0 or less.
     */
    public String getExpansionFilePath() {
        String path = null;
        Resources resources = _context.getResources();
        int versionCode = resources.getInteger(R.integer.GPlayXFVersionCode);
        if (versionCode > 0) {
            Log.d(LOG_TAG, "Version code defined, let's used the expansion file!");
            boolean usePatchVersion = resources.getBoolean(R.bool.GPlayXFUsePatchVersion);
            String fileName = Helpers.getExpansionAPKFileName(_context, !usePatchVersion, versionCode);
            int fileSize = resources.getInteger(R.integer.GPlayXFSize);

            Log.d(LOG_TAG, "Path looking for: " + Helpers.generateSaveFileName(_context, fileName));
            Log.d(LOG_TAG, "With size: " + Integer.toString(fileSize));
            path = Helpers.generateSaveFileName(_context, fileName);
        }

        return path;
    }

    public boolean isAssetsAvailable() {
        return this._assetDownloaded;
    }

    /**
     * Pair with onStop so the receiver registered here is released; startDownload may also
     * register it when a download begins.
     */
    public void onStart() {
        this._downloaderClient.register(this._context);
    }

    public void onStop() {
        this._downloaderClient.unregister(this._context);
    }

    /**
     * Builds the salt handed to the downloader. It decodes the Base64 GPlayXFSalt string, or, when
     * that string is null or empty, takes the 16-byte MD5 digest of userId + "." + appId. If UTF-8
     * or MD5 is unavailable, it returns an empty array instead.
     */
    private byte[] getSalt() {
        byte[] salt;
        try {
            Resources resources = _context.getResources();

            String saltStr = resources.getString(R.string.GPlayXFSalt);

            if (saltStr == null || saltStr.isEmpty()) {
                String seed = resources.getString(R.string.userId) + "." + resources.getString(R.string.appId);
                MessageDigest salter = MessageDigest.getInstance("MD5");
                salter.update(seed.getBytes("UTF-8"));
                salt = salter.digest();
            } else {
                salt = Base64.getDecoder().decode(saltStr.getBytes("UTF-8"));
            }
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            salt = new byte[0];
        }
        return salt;
    }

    private void startDownload() {
        // Retrieve important data from the configuration file
        Log.d(LOG_TAG, "Getting confing info...");
        Resources resources = this._context.getResources();
        String iapPubKey = resources.getString(R.string.IAPKey);
        String channel = resources.getString(R.string.GPlayXFChannel);
        byte[] salt = this.getSalt();

        // Build the download intent
        Log.d(LOG_TAG, "Setting up download intent.");
        // The notification intent targets the context's own class, so the context is expected to
        // be an activity; with these flags, tapping the notification brings that activity forward.
        Intent notifierIntent = new Intent(this._context, this._context.getClass());
        notifierIntent.setFlags(// Brings already-existing activity to the front
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            // Request to start the download
            Log.d(LOG_TAG, "Starting download....");
            // Any result other than NO_DOWNLOAD_REQUIRED means the service is fetching the file,
            // so state and progress broadcasts are listened for from here on.
            int startResult = DownloaderService.startDownloadServiceIfRequired(this._context, channel, pendingIntent, salt, iapPubKey);
            Log.d(LOG_TAG, "Download Setup Result: " + Integer.toString(startResult));

            if (startResult != DownloaderService.NO_DOWNLOAD_REQUIRED) {
                // A download is needed, so we listen for its progress
                Log.d(LOG_TAG, "Download client registered...");
                this._downloaderClient.register(this._context);
            } else {
                // No download needs to happen, so we mark as downloaded
                Log.d(LOG_TAG, "Asset downloaded");
                this._assetDownloaded = true;
            }
        } catch (PackageManager.NameNotFoundException err) {
            // Lookup failed; continue without downloading the assets.
        }
    }

    /**
     * For example, with version code 7 and the patch flag set, this opens main version 0 and patch
     * version 7; without the flag, it opens main 7 and patch 0.
     */
    protected ZipResourceFile getExpansionAssets() throws IOException {
        int mainVersion = this._usePatchVersion ? 0 : this._versionCode;
        int patchVersion = this._usePatchVersion ? this._versionCode : 0;

        return APKExpansionSupport.getAPKExpansionZipFile(this._context,
            mainVersion, patchVersion);
    }

    /**
     * Unlike getAssetFd, there is no fallback to the base helper here: it returns null when the
     * flag is off or opening the zip throws, and otherwise returns whatever the zip lookup gives.
     */
    public AssetFileDescriptor getAssetAfd(String path) {
        if (this._useAssetManagerForGames) {
            try {
                ZipResourceFile expansionAssets = this.getExpansionAssets();
                return expansionAssets.getAssetFileDescriptor(path);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Tries the expansion zip first. It falls back to the base helper when the flag is off, the
     * zip cannot be opened, or the entry yields no descriptor.
     */
    public FileDescriptor getAssetFd(String path) {
        if (this._useAssetManagerForGames) {
            try {
                ZipResourceFile expansionAssets = this.getExpansionAssets();
                AssetFileDescriptor descriptor = expansionAssets.getAssetFileDescriptor(path);

                if (descriptor != null) {
                    Log.d(LOG_TAG, "Returning asset fd: " + path);
                    return descriptor.getFileDescriptor();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return super.getAssetFd(path);
    }

    protected InputStream getAssetStream(String path) {
        // The two engine files are always read through the base helper, never from the expansion
        // zip.
        if (this._useAssetManagerForGames && !"engine32.luo".equals(path) && !"engine64.luo".equals(path)) {
            try {
                this.getExpansionAssets();
                InputStream stream = this.getExpansionAssets().getInputStream(path);
                if (stream != null) {
                    return stream;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return super.getAssetStream(path);
    }

    /**
     * Receives downloader broadcasts only while registered. On completion it casts the outer
     * context, so that context must be a GSGameWrapperActivity.
     */
    class DownloaderClient extends BroadcastDownloaderClient {
        @Override
        public void onDownloadStateChanged(int newState) {
            if (newState == DownloaderService.STATE_COMPLETED) { // Completed state
                Log.i(LOG_TAG, "Download Complete");
                _assetDownloaded = true;
                // The cast throws ClassCastException if the helper was built with any other kind
                // of context.
                GSGameWrapperActivity wrapper = (GSGameWrapperActivity) _context;
                wrapper.initGame();
            } else if (newState >= 15) { // Error state
                int stringId = Helpers.getDownloaderStringResourceIDFromState(newState);
                String errorMessage = _context.getResources().getString(stringId);
                Log.e(LOG_TAG, "Download Error: " + errorMessage);
            }
        }

        @Override
        public void onDownloadProgress(DownloadProgressInfo progress) {
            // Progress is only logged, as a percentage of mOverallTotal; no other state changes
            // here.
            if (progress.mOverallTotal <= 0) {
                // Total size not known yet, nothing to report
                return;
            }

            String progressPercentage = Helpers.getDownloadProgressPercent(progress.mOverallProgress, progress.mOverallTotal);
            Log.i(LOG_TAG, "Downloading Progress: " + progressPercentage);
        }
    }
}
