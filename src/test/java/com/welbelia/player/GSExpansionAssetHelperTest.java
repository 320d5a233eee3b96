/*
 * Tests how the player handles an expansion file when its version and size come from resources.
 * XFActivity wraps the resources so that the version reads 7 and the size reads the static
 * zipSize. In the first test, a zip holding a purchase table and a level file is written at the
 * expected save path, and the game starts from it. In the second test, no file exists, so the game
 * waits for the downloader to report completion and ignores that report while the activity is
 * stopped.
 */
package com.welbelia.player;

import static org.junit.Assert.*;

import android.content.res.Resources;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.welbelia.common.GSPurchaseTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GSExpansionAssetHelperTest {
	/**
	 * The activity is built by Robolectric, so the size is passed through this static field
	 * instead of a constructor.
	 */
	static long zipSize;

	/** The player with expansion version 7 set, as its resources would. */
	public static class XFActivity extends GSGameWrapperActivity {
		/**
		 * Built once and then reused, so each later call returns the same wrapper.
		 */
		private Resources res;

		@Override
		public Resources getResources() {
			if (res == null) {
				Resources base = super.getResources();
				res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public int getInteger(int id) {
						// Only the two expansion settings are overridden; every other id falls
						// through to the real resources.
						return id == R.integer.GPlayXFVersionCode ? 7 : id == R.integer.GPlayXFSize ? (int) zipSize : super.getInteger(id);
					}
				};
			}
			return res;
		}
	}

	@Test
	public void presentExpansionFileFeedsTheGame() throws Exception {
		// The name follows main.<version>.<package>.obb, with version 7 matching the overridden
		// version code.
		File obb = new File(Helpers.generateSaveFileName(RuntimeEnvironment.getApplication(), "main.7.com.welbelia.player.obb"));
		obb.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
			zip.putNextEntry(new ZipEntry("gametables.json"));
			zip.write("{\"PurchaseTable\": [[\"zip_item\", \"false\", \"\", \"\", \"unpurchased\"]]}".getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("level1.txt"));
			zip.write("level one".getBytes("UTF-8"));
		}
		// The size is read after the zip stream is closed, so the size setting equals the file's
		// final length.
		zipSize = obb.length();
		XFActivity activity = Robolectric.buildActivity(XFActivity.class).setup().get();
		assertTrue(activity.getAssetHelper().isAssetsAvailable());
		assertNotNull(activity.getRenderer());
		// Row 0 comes from gametables.json inside the zip, which shows that the tables were loaded
		// from the expansion file.
		assertEquals("zip_item", GSPurchaseTable.ItemId(0));
		try (InputStream in = activity.getAssetHelper().getAssetStream("level1.txt")) {
			assertEquals("level one", new String(in.readAllBytes(), "UTF-8"));
		}
		assertNotNull(activity.getAssetHelper().getAssetFd("level1.txt"));
		obb.delete();
	}

	@Test
	public void absentExpansionFileIsDownloadedThenStartsTheGame() {
		// No file is written, so a size of 1000 describes a file that is absent; the same 1000 is
		// the total in the progress report below.
		zipSize = 1000;
		ActivityController<XFActivity> controller = Robolectric.buildActivity(XFActivity.class).setup();
		XFActivity activity = controller.get();
		ShadowLooper.idleMainLooper();
		assertFalse(activity.getAssetHelper().isAssetsAvailable());
		assertNull(activity.getRenderer());
		controller.pause().stop(); // stopped: no longer listening to the downloader until started again
		DownloaderService.sendState(activity, DownloaderService.STATE_COMPLETED);
		ShadowLooper.idleMainLooper();
		// The completion sent while the activity was stopped did not start the game.
		assertNull(activity.getRenderer());
		controller.start();
		// Halfway progress (500 of 1000) is sent before completion, to the now-started activity.
		DownloaderService.sendProgress(activity, 500, 1000);
		DownloaderService.sendState(activity, DownloaderService.STATE_COMPLETED);
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.getRenderer());
		assertTrue(activity.getAssetHelper().isAssetsAvailable());
	}
}
