/*
 * Implements IGSIAPProvider on top of PurchasingService. The constructor registers a new
 * AmazonPurchasingListener, which sets the listener's static Instance, so getIsInitialized is true
 * from then on. Outgoing calls update GSPurchaseTable and send PurchasingService requests. The
 * results come back asynchronously to the listener, which updates the table and raises game
 * events. onResume requests user data, and the listener's reply to it sets the listener's
 * availability flag.
 */
package com.welbelia.player;

import android.content.Intent;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameRenderer;
import com.welbelia.common.IGSIAPProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AmazonInAppPurchase implements IGSIAPProvider {
	protected final static String _LogTag = "GSInAppPurchase";    

	public AmazonInAppPurchase() {
		PurchasingService.registerListener(GSPlayerActivity.Instance.getApplicationContext(), new AmazonPurchasingListener());
	}

	@Override
	public boolean getIsInitialized() {
		return AmazonPurchasingListener.getIsInitialized();
	}
	
	@Override
	public void onResume() {
		PurchasingService.getUserData();
	}
	
	@Override
	public void onPause() {
	}
	
	@Override
	public void onStop() {
	}
	
	@Override
	public void onDestroy() {
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
	@Override
	public void buyItem(final String itemId) {
		// Before the listener exists, the call is ignored without any event.
		if (getIsInitialized()) {
			int row = GSPurchaseTable.GetRowForItemId(itemId);
			String state = (row >= 0)? GSPurchaseTable.GetItemState(row) : null;
			// A purchase starts only from the unpurchased state, so a second tap while the item is
			// pending or purchased sends no request. The pending state is pushed to the table
			// before the request.
			if (row >= 0 && GSPurchaseTable.PURCHASE_TABLE_STATE_UNPURCHASED == state) {
				GSPurchaseTable.SetItemState(row, GSPurchaseTable.PURCHASE_TABLE_STATE_PENDING);
				GSPurchaseTable.UpdatePurchaseTable();

				RequestId requestId = PurchasingService.purchase(itemId);
				// The purchase callback will be called with the requestID later
				
				AmazonPurchasingListener.AddRequest(requestId, itemId);
			}
		}
	}
	
	@Override
	public void consumeItem(String itemId) {
		if (getIsInitialized()) {
			int row = GSPurchaseTable.GetRowForItemId(itemId);
			String receiptId = AmazonPurchasingListener.GetReceiptId(itemId);
			// A receipt is stored only for consumables bought but not yet fulfilled. Removing it
			// before notifying means a repeated consumeItem does nothing. Resetting the state to
			// unpurchased lets the item be bought again.
			if (null != receiptId && row >= 0 && GSPurchaseTable.IsConsumable(row)) {
				AmazonPurchasingListener.RemoveReceiptId(itemId);
				PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
				GSPurchaseTable.SetItemState(row, GSPurchaseTable.PURCHASE_TABLE_STATE_UNPURCHASED);
				GSPurchaseTable.UpdatePurchaseTable();
			}
		}
	}
	
	@Override
	public void requestPurchaseData(final String[] itemIds) {
		if (getIsInitialized()) {
		    // Duplicate IDs collapse into one entry in the set; the results arrive in
		    // onProductDataResponse.
		    Set<String> items = new HashSet<String>(Arrays.asList(itemIds));
		    PurchasingService.getProductData(items);
		}
		else {
			GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();	
			// Without a listener, the game is told at once that the data is not available.
			gameRenderer.threadSafeRaiseEvent("InAppPurchaseDataNotAvailable", null, 0);	
		}
	}
	
	@Override
	public void restorePurchases() {
		if (getIsInitialized()) {
	    	// Receipts arrive in onPurchaseUpdatesResponse, which marks the matching rows
	    	// purchased.
	    	PurchasingService.getPurchaseUpdates(false);
		}
	}
	
	public static void onAmazonInAppPurchaseFinished(PurchaseResult result)
	{
		onAmazonInAppPurchaseFinished(result, null); 
	}
	
	/**
	 * Turns a result into a game event; only RESTORED reads productIDs, passing them together with
	 * their count.
	 */
	public static void onAmazonInAppPurchaseFinished(PurchaseResult result, final String[] productIDs)
	{
		GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();	
		
		switch(result)
		{
			case SUCCESS:
				gameRenderer.threadSafeRaiseEvent("InAppSuccess", null, 0);
				break;
				
			case CANCEL:
				gameRenderer.threadSafeRaiseEvent("InAppCancelled", null, 0);
				break;
				
			case FAIL:
				gameRenderer.threadSafeRaiseEvent("InAppFailure", null, 0);
				break;
				
			case RESTORED:
			gameRenderer.threadSafeRaiseEvent("InAppRestore", productIDs, productIDs.length);
				break;
		}	
	}
}
