/*
 * Tests the Google Play billing wrapper against the engine's purchase table. Before each test, it
 * sets up the activity, resets every row to unpurchased, and requests data for two items, idling
 * so that the replies land. The static BillingClient.paid flag decides whether a buy is charged,
 * and it is reset after each test. engineCell reads a cell of the PurchaseTable row for an item id
 * and is shared with the Amazon test; columns 2, 3 and 4 hold the title, price and state.
 */
package com.welbelia.player;

import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameState;
import com.welbelia.common.IGSIAPProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingInAppPurchaseTest {
	private IGSIAPProvider iap;

	@Before
	public void start() {
		// Uses the provider that the activity created, not a separate instance.
		iap = Robolectric.buildActivity(GSGameWrapperActivity.class).setup().get().getIAPProvider();
		ShadowLooper.idleMainLooper();
		for (int row = 0; row < GSPurchaseTable.NumberOfRows(); row++) GSPurchaseTable.SetItemState(row, "unpurchased");
		iap.requestPurchaseData(new String[] { "coins_100", "vip_month" });
		ShadowLooper.idleMainLooper();
	}

	@After
	public void unpaid() {
		// The flag is static, so it is reset here to keep a paid store from leaking into later
		// tests.
		BillingClient.paid = false;
	}

	/**
	 * Package-private and static, so other tests in this package can read the same table the same
	 * way.
	 */
	static String engineCell(String itemId, int column) {
		return GameState.CellValue(GameState.GetTableNamed("PurchaseTable"), GSPurchaseTable.GetRowForItemId(itemId), column);
	}

	@Test
	public void purchaseDataFillsEngineTable() {
		assertEquals("100 Coins", engineCell("coins_100", 2));
		assertEquals("$0.99", engineCell("coins_100", 3));
		assertEquals("VIP Month", engineCell("vip_month", 2));
		assertTrue(GameState.events.contains("InAppPurchaseDataReceived"));
	}

	@Test
	public void unpaidBuyGoesPendingThenResetOnCancel() {
		iap.buyItem("coins_100");
		assertEquals("pending", engineCell("coins_100", 4));
		// With the flag off, the buy comes back cancelled and the state returns to unpurchased.
		ShadowLooper.idleMainLooper();
		assertEquals("unpurchased", engineCell("coins_100", 4));
	}

	@Test
	public void paidPurchaseFailsSignatureCheckSoNothingToConsumeOrRestore() {
		BillingClient.paid = true;
		iap.buyItem("coins_100");
		ShadowLooper.idleMainLooper();
		// The paid buy leaves the row pending instead of purchased.
		assertEquals("pending", engineCell("coins_100", 4));
		iap.consumeItem("coins_100");
		ShadowLooper.idleMainLooper();
		// Consuming a purchase that never became purchased changes nothing.
		assertEquals("pending", engineCell("coins_100", 4));
		GameState.events.clear();
		iap.restorePurchases();
		ShadowLooper.idleMainLooper();
		assertEquals("pending", engineCell("coins_100", 4));
		// Restore still reports data first, but it restores nothing, so the row stays pending.
		assertEquals("InAppPurchaseDataReceived", GameState.events.get(0));
	}
}
