/*
 * Receives the PurchasingService callbacks for user data, product data, purchase updates and
 * purchases. Shared static maps link the callbacks to AmazonInAppPurchase: _requests maps request
 * IDs from buyItem to item IDs, and _receipts holds receipts of unfulfilled consumables for
 * consumeItem. Product and purchase results are applied inside Runnables posted through
 * threadSafeRaiseEvent, so GSPurchaseTable changes on the renderer thread. Each such task ends
 * with UpdatePurchaseTable, and most also raise a game event. Non-consumable purchases are
 * fulfilled at once; consumable ones wait until consumeItem.
 */
package com.welbelia.player;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameRenderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AmazonPurchasingListener implements PurchasingListener {
	/**
	 * Set by the constructor; non-null means a listener was created, and the most recently created
	 * one wins.
	 */
	public static AmazonPurchasingListener Instance = null;
	private static final String TAG = "AmazonPurchasingListener";

	/**
	 * Filled only for SKUs that have a row in the purchase table.
	 */
	private static Map<String, Product> _items 		  = new ConcurrentHashMap<String, Product>();	// store Products by itemID
	private static Map<RequestId, String> _requests   = new ConcurrentHashMap<RequestId, String>();	// store requests
	/**
	 * An entry exists from a consumable's successful purchase or restore until consumeItem removes
	 * it.
	 */
	private static Map<String, String> _receipts	  = new ConcurrentHashMap<String, String>();	// store receiptIDs by pruchaseItemID
	
	/**
	 * Set by the user-data response and cleared by a failed product-data request; getIsInitialized
	 * does not read it.
	 */
	private boolean _available = false;
	
	public static boolean getIsInitialized() {
		return (null != Instance);
	}
	
	public boolean getIsAvailable() {
		return _available;
	}
	
	public static boolean getIsSandboxMode() {
		return PurchasingService.IS_SANDBOX_MODE;
	}
	
	public static void AddRequest(RequestId requestId, String itemId) {
		_requests.put(requestId, itemId);
	}
	
	public static String GetReceiptId(String itemId) {
		return _receipts.get(itemId);
	}
	
	public static void RemoveReceiptId(String itemId) {
		_receipts.remove(itemId);
	}
	
	public AmazonPurchasingListener() {
		Instance = this;
	}
	
	@Override
	public void onUserDataResponse(UserDataResponse response){
		final UserDataResponse.RequestStatus status = response.getRequestStatus();
		switch (status) {
			case SUCCESSFUL: 
				_available = true;
				break;
				
			case FAILED:
			case NOT_SUPPORTED:
			default:
				_available = false;
				break;
		}
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		final ProductDataResponse.RequestStatus status = response.getRequestStatus();
		final GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
		
		switch(status) {
			case SUCCESSFUL:
				final Map<String, Product> products = response.getProductData();
				gameRenderer.threadSafeRaiseEvent(new Runnable(){
					public void run() {
						for (String key : products.keySet()){
							Product product = products.get(key);
							String productId = product.getSku();
							int row = GSPurchaseTable.GetRowForItemId(productId);
							// SKUs with no matching row are skipped. The name and price are
							// written straight into cells, while states go through
							// UpdatePurchaseTable before "InAppPurchaseDataReceived" is raised.
							if (row >= 0) {
								_items.put(productId, product);

								String productTitle = product.getTitle();
								String price = product.getPrice();
								GSPurchaseTable.SetItemName(row, productTitle);
								GSPurchaseTable.SetItemPrice(row, price);
							}
						}
						GSPurchaseTable.UpdatePurchaseTable();
						
						gameRenderer.threadSafeRaiseEvent("InAppPurchaseDataReceived", null, 0);	
					}
				});
				break;
				
			case FAILED:
			case NOT_SUPPORTED:
			default:
				// Any outcome other than success marks the service unavailable and tells the game
				// the data is missing.
				_available = false;
				gameRenderer.threadSafeRaiseEvent("InAppPurchaseDataNotAvailable", null, 0);	
				break;
		}
	}
	
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
		switch (status) {
			case SUCCESSFUL:
				final PurchaseUpdatesResponse fResponse = response;
				GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
				gameRenderer.threadSafeRaiseEvent(new Runnable(){
					public void run() {
						for (final Receipt receipt : fResponse.getReceipts()){
							// Check to see if the receipt is cancelled.  Cancelled receipts are not fulfilled.
							if(!receipt.isCanceled()) {
								final String productId = receipt.getSku();
								int row = GSPurchaseTable.GetRowForItemId(productId);
								// Each receipt that is not canceled and has a known SKU marks its
								// row purchased; unknown SKUs are ignored.
								if (row >= 0) {
									GSPurchaseTable.SetItemState(row, GSPurchaseTable.PURCHASE_TABLE_STATE_PURCHASED);
									if (!GSPurchaseTable.IsConsumable(row)) {
										// For a non-consumable purchase item.
										/**
										 * This is the non-consumable item.  We fulfill right away.
										 */
										PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
									}
									
									else {
										// A later receipt for the same SKU replaces the earlier
										// one.
										_receipts.put(productId, receipt.getReceiptId());
									}
								}
							}
						}
						
						GSPurchaseTable.UpdatePurchaseTable();
					}
				});
				break;
				
			case FAILED:
			case NOT_SUPPORTED:
			default:
				// Failed updates change nothing and raise no event.
				break;
		}
	}
	
	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		final PurchaseResponse fResponse = response;
		final GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
		
		// The entry is removed on the callback thread, so the map does not grow. The item ID is
		// still needed for the non-success cases, which carry no receipt.
		final String itemId = _requests.remove(response.getRequestId());

		gameRenderer.threadSafeRaiseEvent(new Runnable() {
			public void run() {
				int row;
				String itemState = GSPurchaseTable.PURCHASE_TABLE_STATE_UNPURCHASED;

				switch (fResponse.getRequestStatus()) {
						case ALREADY_PURCHASED:
							// The item is marked purchased without a receipt, so nothing is
							// fulfilled or stored.
							itemState = GSPurchaseTable.PURCHASE_TABLE_STATE_PURCHASED;
							row = GSPurchaseTable.GetRowForItemId(itemId);
							break;

						case SUCCESSFUL:
							Receipt receipt = fResponse.getReceipt();
							String productId = receipt.getSku();
							// Here the row comes from the receipt's SKU, not from the stored item
							// ID.
							row = GSPurchaseTable.GetRowForItemId(productId);
							if (row >= 0) {
								itemState = GSPurchaseTable.PURCHASE_TABLE_STATE_PURCHASED;
								if (!GSPurchaseTable.IsConsumable(row)) {	
									/**
									* This is the non-consumable item.  We fulfill right away.
									*/
									PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
								}
								
								else {
									_receipts.put(productId, receipt.getReceiptId());
								}
							}

							break;

						case NOT_SUPPORTED:
						case INVALID_SKU:
						case FAILED:
						default:
							// The state stays at its unpurchased default, which moves a pending
							// item back so that buyItem can try again.
							row = GSPurchaseTable.GetRowForItemId(itemId);
							break;
				}		
	
				
				// When no row matches, nothing is written and no event is raised. For example,
				// FAILED for a known item sets its row to unpurchased and raises InAppFailure.
				if (row >= 0) {
					GSPurchaseTable.SetItemState(row, itemState);
					GSPurchaseTable.UpdatePurchaseTable();

					if (GSPurchaseTable.PURCHASE_TABLE_STATE_PURCHASED == itemState) {
						gameRenderer.threadSafeRaiseEvent("InAppSuccess", null, 0);	
					}
					
					else {
						gameRenderer.threadSafeRaiseEvent("InAppFailure", null, 0);	
					}
				}
			}
		});
	}
}
