/*
 * Drives the Amazon store wrapper through product data, a failed buy, paid buys, consumption and
 * restore, and checks the engine's purchase table after each step. Store replies arrive as posted
 * work, so each step idles the main looper before the table is read. The static
 * PurchasingService.paid flag decides whether a buy succeeds, and it is switched off in a finally
 * block. Columns 2, 3 and 4 of a row hold the title, price and state.
 */
package com.welbelia.player;

import static org.junit.Assert.*;
import static com.welbelia.player.GoogleBillingInAppPurchaseTest.engineCell;

import com.amazon.device.iap.PurchasingService;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AmazonInAppPurchaseTest {
	@Test
	public void productDataBuyFulfilAndRestore() {
		Robolectric.buildActivity(GSGameWrapperActivity.class).setup();
		// Every row starts unpurchased, so each state checked below comes from this test's own
		// calls.
		for (int row = 0; row < GSPurchaseTable.NumberOfRows(); row++) GSPurchaseTable.SetItemState(row, "unpurchased");
		AmazonInAppPurchase iap = new AmazonInAppPurchase();
		iap.onResume();
		iap.requestPurchaseData(new String[] { "coins_100", "remove_ads" });
		// The product data is delivered through the main looper, so the title and price cells are
		// filled only after idling.
		ShadowLooper.idleMainLooper();
		assertEquals("Remove Ads", engineCell("remove_ads", 2));
		assertEquals("$2.99", engineCell("remove_ads", 3));

		GameState.events.clear();
		iap.buyItem("remove_ads");
		// The row reads pending at once, before the store's reply is handled.
		assertEquals("pending", engineCell("remove_ads", 4));
		ShadowLooper.idleMainLooper();
		assertEquals("unpurchased", engineCell("remove_ads", 4));
		assertTrue(GameState.events.contains("InAppFailure"));

		// The flag is static, so the finally block restores it even if a buy throws and leaves
		// other tests with a store that does not charge.
		try {
			PurchasingService.paid = true;
			iap.buyItem("coins_100");
			iap.buyItem("remove_ads");
			ShadowLooper.idleMainLooper();
		} finally {
			PurchasingService.paid = false;
		}
		assertEquals("purchased", engineCell("coins_100", 4));
		// Only the consumable coins item has a receipt id kept; remove_ads has none even though it
		// was bought with the flag on.
		assertNotNull(AmazonPurchasingListener.GetReceiptId("coins_100"));
		assertNull(AmazonPurchasingListener.GetReceiptId("remove_ads"));
		// Consuming runs without idling, so both the state and the receipt are cleared
		// synchronously.
		iap.consumeItem("coins_100");
		assertEquals("unpurchased", engineCell("coins_100", 4));
		assertNull(AmazonPurchasingListener.GetReceiptId("coins_100"));

		// remove_ads is set back to unpurchased locally, so only restorePurchases can mark it
		// purchased again; coins_100 stays unpurchased because it was consumed.
		GSPurchaseTable.SetItemState(GSPurchaseTable.GetRowForItemId("remove_ads"), "unpurchased");
		iap.restorePurchases();
		ShadowLooper.idleMainLooper();
		assertEquals("purchased", engineCell("remove_ads", 4));
		assertEquals("unpurchased", engineCell("coins_100", 4));
	}
}
