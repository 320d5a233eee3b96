/*
 * Opens files packed in the app's assets through the given AssetManager; the context and game flag
 * are kept in protected fields for subclasses.
 */
package com.welbelia.common;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public class AssetHelper {
	protected final Context _context;
	protected final AssetManager _assetManager;
	protected final boolean _useAssetManagerForGames;

	public AssetHelper(Context context, AssetManager assetManager, boolean useAssetManagerForGames) {
		_context = context;
		_assetManager = assetManager;
		_useAssetManagerForGames = useAssetManagerForGames;
	}

	/**
	 * Returns null instead of throwing when the asset is missing or cannot be opened as a
	 * descriptor.
	 */
	public FileDescriptor getAssetFd(String path) {
		try {
			return _assetManager.openFd(path).getFileDescriptor();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns null instead of throwing when the asset cannot be opened; the caller must close the
	 * stream.
	 */
	protected InputStream getAssetStream(String path) {
		try {
			return _assetManager.open(path);
		} catch (IOException e) {
			return null;
		}
	}
}
