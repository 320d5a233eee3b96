/*
 * Connects the game to Google Play Billing and mirrors store details and purchase states into
 * GSPurchaseTable rows. The constructor reads the license key and subscription flag from resources
 * and starts an asynchronous connection; when setup succeeds, any item query that
 * requestPurchaseData queued is sent. Every change to the table is wrapped in a Runnable handed to
 * the renderer's threadSafeRaiseEvent. SKU details cached by onSkuDetailsResponse are what buyItem
 * needs, and consumable purchases cached by handlePurchases are what consumeItem needs; a
 * successful consume clears that cache entry and resets the row to "unpurchased".
 */
package com.welbelia.player;

import android.content.Intent;
import android.content.res.Resources;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameRenderer;
import com.welbelia.common.IGSIAPProvider;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleBillingInAppPurchase
	implements
	IGSIAPProvider,
	PurchasesUpdatedListener,
	BillingClientStateListener,
	SkuDetailsResponseListener,
	AcknowledgePurchaseResponseListener,
	ConsumeResponseListener 
{	
	private static final String LOG_TAG = "GSIAP";
	
	/**
	 * Set only by an OK result in onBillingSetupFinished; getIsInitialized also requires the
	 * client to still be ready.
	 */
	private boolean _isInitialized = false;
	private BillingClientStateListener _connectListener;
	private PurchasesUpdatedListener _purchaseUpdateListener;
	private int _connectLimit = 5;
	/**
	 * Read from resources in the constructor; subscription queries run only when this and
	 * _subsSupported are both true.
	 */
	private boolean _hasSubscriptions = true;
	/**
	 * Stays false until setup succeeds, so subscription queries and restores made before then
	 * cover only in-app items.
	 */
	private boolean _subsSupported = false;
	// Created in the constructor
	private BillingClient _billingClient;

	// Data Holders
	private String _googleLicenseKey = null;
	/**
	 * Once restorePurchases has run, each onResume with a ready client runs it again.
	 */
	private boolean _restoreCalled = false;
	// Pending Purchase Data Request
	private String[] _pendingPurchaseDataRequest = null;
	/**
	 * Keyed by SKU id and filled by onSkuDetailsResponse; buyItem can only buy ids found here, and
	 * handlePurchases reads the type to spot subscriptions.
	 */
	private Map<String, SkuDetails> _skuDetailMap = new ConcurrentHashMap<String, SkuDetails>();
	/**
	 * Keyed by SKU id; holds unacknowledged consumable purchases until onConsumeResponse removes
	 * them by token. A newer purchase of the same SKU replaces the older entry.
	 */
	private Map<String, Purchase> _purchaseMap = new ConcurrentHashMap<String, Purchase>();
	
	/**
	 * Needs GSPlayerActivity.Instance to be set already. Until onBillingSetupFinished reports OK,
	 * requestPurchaseData only stores its ids.
	 */
	public GoogleBillingInAppPurchase() 
	{
		Resources res = GSPlayerActivity.Instance.getResources();		
		_googleLicenseKey = res.getString(R.string.IAPKey);
		_hasSubscriptions = res.getBoolean(R.bool.IAPHasSubscriptions);
		
		_billingClient = BillingClient.newBuilder(GSPlayerActivity.Instance).setListener(this).enablePendingPurchases().build();
		_billingClient.startConnection(this);
	}

	@Override
	public void onResume()
	{
		// Reconnecting makes onBillingSetupFinished run again, which replays any queued item
		// query; the restore waits for a later resume with a ready client.
		if (!_billingClient.isReady())
		{
			_billingClient.startConnection(this);
		}
		else if (_restoreCalled)
		{
			restorePurchases();
		}
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onStop()
	{
	}
	
	@Override
	public void onDestroy()
	{
	}
	
	//region: Billing Client Methods

	/**
	 * Handler, called when the state of the purchase changes.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
	{
		int responseCode = billingResult.getResponseCode();

		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "onPurchaseUpdated: " + Integer.toString(responseCode) + ":" + billingResult.getDebugMessage());
		
		// An OK result with a list goes to handlePurchases; an OK result with a null list falls
		// through to the last branch.
		if (responseCode == BillingResponseCode.OK && purchases!=null)
		{
			handlePurchases(purchases);
		}
		else if (responseCode == BillingResponseCode.USER_CANCELED)
		{
			Log.d(LOG_TAG, "onPurchasesUpdated: 'User Cancelled'");
			// The user may have selected 'Cancel' from the google play dialog
			// Query the items in our store, and check if the items are marked as pending
			// If they are, reset them to not purchased
			final GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
			gameRenderer.threadSafeRaiseEvent(new Runnable()
			{
				@Override
				public void run()
				{
					Log.d(LOG_TAG, "onPurchasesUpdated: Processing Cancellations");
					// Rows are found by state, not by SKU, so every "pending" row goes back to
					// "unpurchased", including one that handlePurchases marked from a pending
					// purchase.
					int num = GSPurchaseTable.NumberOfRows();
					for (int i = 0; i < num; ++i)
					{
						String state = GSPurchaseTable.GetItemState(i);
						if (GSPurchaseTable.GetItemState(i).equals("pending"))
						{
							GSPurchaseTable.SetItemState(i, "unpurchased");
						}
					}
					GSPurchaseTable.UpdatePurchaseTable();
				}
			});
		}
		else
		{
			Log.e(LOG_TAG, "onPurchasesUpdated Other:" + Integer.toString(billingResult.getResponseCode()));
			final GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
			gameRenderer.threadSafeRaiseEvent(new Runnable()
			{
				@Override
				public void run()
				{
					if (purchases != null)
					{
						Log.d(LOG_TAG,"onPurchasesUpdated: Processing Purchases: " + Integer.toString(purchases.size()));
						for (Purchase purchase : purchases)
						{
							String itemId = purchase.getSku();

							// SKUs with no table row return a negative row and are skipped.
							int row = GSPurchaseTable.GetRowForItemId(itemId);
							if (row >= 0)
							{
								GSPurchaseTable.SetItemState(row, "unpurchased");
							}						
						}
					}
					// The table is refreshed even when the purchase list is null.
					GSPurchaseTable.UpdatePurchaseTable();
				}
			});
		}
	}
	
	@Override
	public void onBillingSetupFinished(BillingResult billingResult)
	{
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "onBillingSetupFinished: " + Integer.toString(billingResult.getResponseCode()));
		
		// A failed setup leaves _isInitialized false, so requestPurchaseData keeps queuing ids.
		if (billingResult.getResponseCode() == BillingResponseCode.OK)
		{
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "onBillingSetupFinished: OK");
			
			BillingResult subsSupportedResult = _billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "subsSupportedResult: " + Integer.toString(subsSupportedResult.getResponseCode()) + ":" + billingResult.getDebugMessage());
			_subsSupported = subsSupportedResult.getResponseCode() == BillingResponseCode.OK;
			
			// The flag must be set before the replay, or requestPurchaseData would queue the ids
			// again. Only the last queued request survives, since each queued call overwrites it.
			_isInitialized = true;
			if (_pendingPurchaseDataRequest != null)
			{
				requestPurchaseData(_pendingPurchaseDataRequest);
				_pendingPurchaseDataRequest = null;
			}
		}
	}
	
	@Override
	public void onBillingServiceDisconnected() 
	{
		// No reconnect here; onResume starts a new connection when the client is not ready.
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "onBillingServiceDisconnected");
	}

	@Override
	public void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> skuDetailsList)
	{
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
		{
			Log.d(LOG_TAG, "onSkuDetailsResponse: " + Integer.toString(billingResult.getResponseCode()) + ":"+billingResult.getDebugMessage());
			Log.d(LOG_TAG, "Items Found: " + (skuDetailsList != null ? String.valueOf(skuDetailsList.size()) : "null"));
		}

		final GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
					  
		// Runs once per query, so with subscriptions enabled one requestPurchaseData can raise the
		// received or not-available event twice.
		if (billingResult.getResponseCode() == BillingResponseCode.OK && skuDetailsList!=null)
		{
			gameRenderer.threadSafeRaiseEvent(new Runnable(){
				private static final String LOG_TAG = "GSIAP";

				public void run(){
					// Map the items to our store
					for (SkuDetails item : skuDetailsList)
					{
						if (Log.isLoggable(LOG_TAG, Log.DEBUG))
							Log.d(LOG_TAG, "Updating Sku Details For: " + item.getSku());
						// Cached even when the SKU has no row, so buyItem can still launch a
						// purchase for it.
						_skuDetailMap.put(item.getSku(), item);
						
						int row = GSPurchaseTable.GetRowForItemId(item.getSku());
						if (row >= 0)
						{
				            String productTitle = item.getTitle();
				            String productPrice = item.getPrice();
				            				            
				            GSPurchaseTable.SetItemName(row, productTitle);
				            GSPurchaseTable.SetItemPrice(row, productPrice);
						}
					}
					GSPurchaseTable.UpdatePurchaseTable();
				}
			});
			gameRenderer.threadSafeRaiseEvent("InAppPurchaseDataReceived",null,0);
		}
		else
		{
			Log.e(LOG_TAG, "requestPurchaseData: DATA NOT AVAILABLE");
			gameRenderer.threadSafeRaiseEvent("InAppPurchaseDataNotAvailable",null,0);
		}
	}

	@Override
	public void onAcknowledgePurchaseResponse(BillingResult billingResult)
	{
		Log.i(LOG_TAG, "onAcknowledgePurchaseResponse");
	}
	
	/**
	 * Handler, called when the consumption attempt has completed.
	 */
	@Override
	public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
	{
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "onConsumeResponse: " + Integer.toString(billingResult.getResponseCode()) + ":"+billingResult.getDebugMessage());
		
		// The callback gives only a token, so the purchase is found by scanning the cached
		// purchases for a matching token.
		if (billingResult.getResponseCode() == BillingResponseCode.OK)
		{
			String consumedSku = null;
			for(Iterator<Purchase> itr = _purchaseMap.values().iterator(); itr.hasNext();)
			{
				Purchase p = itr.next();
				if (p.getPurchaseToken().equals(purchaseToken)) {
					consumedSku = p.getSku();
					break;
				}
			}

			if (consumedSku != null)
			{
				// After removal, consumeItem for this SKU logs that nothing is found until
				// handlePurchases caches a new purchase.
				_purchaseMap.remove(consumedSku);																	
				GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
				final String consumeIt = consumedSku;
				gameRenderer.threadSafeRaiseEvent(new Runnable() {
					private static final String LOG_TAG = "GSIAP";

					public void run()
					{
						int row = GSPurchaseTable.GetRowForItemId(consumeIt);
						if (row >= 0)
						{
							GSPurchaseTable.SetItemState(row, "unpurchased");
							GSPurchaseTable.UpdatePurchaseTable();
						}
					}
				});
			}
		}
		else
		{
			Log.e(LOG_TAG, "Consume failed: "+billingResult.getDebugMessage());
		}
	}
	
	//endregion
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Always returns true; purchase results arrive through onPurchasesUpdated instead.
		Log.i(LOG_TAG, "onActivityResult called. no longer in use.");
		return true;
	}
	
	//region: Helpers
	
	public boolean getIsInitialized()
	{
		// A client that disconnects after setup makes this false, so requestPurchaseData queues
		// again until reconnection.
		return _isInitialized && _billingClient!=null && _billingClient.isReady();
	}

	public void buyItem(final String itemId)
	{
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "buyItem:"+itemId);

		// Get the item to buy
		final SkuDetails itemSkuDetails = _skuDetailMap.get(itemId);
		// Without cached details the call does nothing, so requestPurchaseData must have returned
		// this id first.
		if(itemSkuDetails != null)
		{	
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "Sku Item Found for "+itemId);

			GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
			gameRenderer.threadSafeRaiseEvent(new Runnable(){
				private static final String LOG_TAG = "GSIAP";

				public void run()
				{
					int row = GSPurchaseTable.GetRowForItemId(itemId);
					if (row >= 0)
					{
						// The row shows "pending" before the flow starts; the final state comes
						// later from onPurchasesUpdated, and an immediate launch error reverts it
						// below.
						GSPurchaseTable.SetItemState(row, "pending");
						GSPurchaseTable.UpdatePurchaseTable();
					}

					BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(itemSkuDetails).build();
					BillingResult result = _billingClient.launchBillingFlow(GSPlayerActivity.Instance, billingFlowParams);
					int responseCode = result.getResponseCode();
					if (responseCode != BillingResponseCode.OK)
					{
						Log.e(LOG_TAG, "Error in launchBillingFlow:" + Integer.toString(responseCode));
						if (row >= 0)
						{
							GSPurchaseTable.SetItemState(row, "unpurchased");
							GSPurchaseTable.UpdatePurchaseTable();
						}
					}
				}
			});
		}
	}

	public void consumeItem(final String itemId)
	{
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "consumeItem:"+itemId);
		
		// Only purchases that handlePurchases verified and cached as unacknowledged consumables
		// are found here.
		final Purchase purchase = _purchaseMap.get(itemId);
		
		if (purchase != null)
		{
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "asyncConsume:" + itemId);

			ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
			// The result arrives in onConsumeResponse, which matches it back by purchase token.
			_billingClient.consumeAsync(consumeParams, this);
		}
		else
		{
			Log.e(LOG_TAG, "Could not find unconsumed purchase for " +itemId);
		}		
		
	}
	
	public void requestPurchaseData(String[] itemIds)
	{
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "requestPurchaseData: "+ Integer.toString(itemIds.length));
				
		// Example: called before setup with ids {"a","b"}, it stores the array and
		// onBillingSetupFinished sends both queries later.
		if (this.getIsInitialized())
		{
			List<String> skuList = new ArrayList<String>();
		    for (String itemId : itemIds) 
		    {
		    	skuList.add(itemId);
		    }		    
			
			// query product details to match up to billing response
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "requestPurchaseData: IAP");

			SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
			params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
			// Both queries use the same id list and report back through onSkuDetailsResponse.
			_billingClient.querySkuDetailsAsync(params.build(), this);
			
			if (_hasSubscriptions && _subsSupported)
			{
				if (Log.isLoggable(LOG_TAG, Log.DEBUG))
					Log.d(LOG_TAG, "requestPurchaseData: SUBS");

				SkuDetailsParams.Builder subParams = SkuDetailsParams.newBuilder();
				subParams.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
				_billingClient.querySkuDetailsAsync(subParams.build(), this);
			}
		}
		else
		{
			// If we're not initialized, keep track of the request
			_pendingPurchaseDataRequest = itemIds;
		}
	}
	
	public void restorePurchases()
	{
		// Set first, so onResume repeats the restore even if the queries below return nothing.
		_restoreCalled = true;

		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "restorePurchases");
		
		boolean found = false;
		// queryPurchases returns its result directly; handlePurchases then posts the table
		// updates.
		Purchase.PurchasesResult iapResult = _billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		if (iapResult == null)
		{
			Log.i(LOG_TAG, "restorePurchases: null purchase result");
		}
		else
		{		
			Log.i(LOG_TAG, "INAPP list found.");
			handlePurchases(iapResult.getPurchasesList());
			found = true;
		}

		if (_hasSubscriptions && _subsSupported)
		{
			Purchase.PurchasesResult subsResult = _billingClient.queryPurchases(BillingClient.SkuType.SUBS);
			if (subsResult == null)
			{
				Log.i(LOG_TAG, "restorePurchases: null purchase result");
			}
			else
			{
				Log.i(LOG_TAG, "SUBS list found.");		        
				handlePurchases(subsResult.getPurchasesList());
				found = found ? true : false;
			}
		}
		
		GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
		// Only a non-null in-app result sets found, so the subscription query does not change
		// which event is raised.
		if (found)
		{
			gameRenderer.threadSafeRaiseEvent("InAppPurchaseDataReceived",null,0);
		}
		else
		{
			gameRenderer.threadSafeRaiseEvent("InAppPurchaseDataNotAvailable",null,0);
		}
	}
	
	private void handlePurchases(final List<Purchase> purchases) 
	{
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "handlePurchases: " + Integer.toString(purchases.size()));

		// An empty list posts nothing, so the table is not refreshed.
		if (purchases.size() >= 1)
		{
			GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
			// Kept because inside the Runnable "this" is the anonymous class, not the listener
			// acknowledgePurchase needs.
			final GoogleBillingInAppPurchase billingListener = this;
			gameRenderer.threadSafeRaiseEvent(new Runnable(){
				private static final String LOG_TAG = "GSIAP";
	
				public void run(){
					for (Purchase purchase : purchases)
					{
						String itemId = purchase.getSku();
						int row = GSPurchaseTable.GetRowForItemId(itemId);
						int state = purchase.getPurchaseState();
						if (Log.isLoggable(LOG_TAG, Log.DEBUG))
							Log.d(LOG_TAG, "handling SKU:" + itemId + " / row:" + Integer.toString(row)+ " / state: " + Integer.toString(state) );
						
						
						// Rows change only for known SKUs whose signed JSON verifies; other
						// purchases leave their rows as they were.
						if (row>=0 && verifyPurchase(purchase.getOriginalJson(), purchase.getSignature()))
						{
							switch (state)
							{
							case BillingClient.PurchaseState.PURCHASED:
							{
								
								if (Log.isLoggable(LOG_TAG, Log.DEBUG))
									Log.d(LOG_TAG, "marking purchased...");
								
								// Unacknowledged consumables are not acknowledged here; they wait
								// in _purchaseMap for consumeItem, since consuming also completes
								// them. Other items are acknowledged, with the result logged in
								// onAcknowledgePurchaseResponse.
								if (!purchase.isAcknowledged()) {									
									if (GSPurchaseTable.IsConsumable(row))
									{
										if (Log.isLoggable(LOG_TAG, Log.DEBUG))
											Log.d(LOG_TAG, "setting up for future consumption...");
										_purchaseMap.put(itemId, purchase);
									}
									else
									{
										if (Log.isLoggable(LOG_TAG, Log.DEBUG))
											Log.d(LOG_TAG, "acknowledging purchase...");
										AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
										_billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingListener);
									}
								}
								
								if (Log.isLoggable(LOG_TAG, Log.DEBUG))
									Log.d(LOG_TAG, "Gettng sku details");

								SkuDetails itemSku = _skuDetailMap.get(itemId);
								// Example: a subscription with cached details and auto-renew off
								// shows "expiring"; if its details were never cached it shows
								// "purchased".
								if (itemSku != null && BillingClient.SkuType.SUBS.equals(itemSku.getType()) && !purchase.isAutoRenewing())
								{
									if (Log.isLoggable(LOG_TAG, Log.DEBUG))
										Log.d(LOG_TAG, "Setting as expiring");
									GSPurchaseTable.SetItemState(row, "expiring");
								}
								else
								{	
									if (Log.isLoggable(LOG_TAG, Log.DEBUG))
										Log.d(LOG_TAG, "Setting as purchased");
									GSPurchaseTable.SetItemState(row, "purchased");
								}
								break;
							}
							case BillingClient.PurchaseState.PENDING:
							{
								if (Log.isLoggable(LOG_TAG, Log.DEBUG))
									Log.d(LOG_TAG, "marking pending...");
								GSPurchaseTable.SetItemState(row, "pending");
								break;
							}
							// A state value that matches no case leaves the row unchanged.
							case BillingClient.PurchaseState.UNSPECIFIED_STATE:
							{							
								if (Log.isLoggable(LOG_TAG, Log.DEBUG))
									Log.d(LOG_TAG, "Setting as unpurchased");
								GSPurchaseTable.SetItemState(row, "unpurchased");
								break;							
							}						
							}
						}
					}
					// A single refresh after the whole batch.
					GSPurchaseTable.UpdatePurchaseTable();
				}
			});
		}
	}

	/**
	 * Turns the Base64 license key into an X.509 RSA public key, then checks the Base64 signature
	 * over the purchase JSON bytes with SHA1withRSA. A failure in either step, such as a malformed
	 * key or signature, returns false instead of throwing. The key is decoded again on every call.
	 */
	private boolean verifyPurchase(String purchaseData, String dataSignature)
	{
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "verifyPurchase");
		
		PublicKey publicKey;
		try
		{

			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "Getting Public Key");
			byte[] decodedKey = Base64.decode(_googleLicenseKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		}
		catch (Exception err)
		{

			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "verifyPurchase: false");
			Log.e(LOG_TAG, err.toString());
			return false;
		}

		try
		{
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "Checking Signature");

			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			sig.update(purchaseData.getBytes()); 
			boolean result = sig.verify(Base64.decode(dataSignature, Base64.DEFAULT));
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "verifyPurchase: " + Boolean.toString(result) );
			
			return result;
		}
		catch (Exception e)
		{

			Log.e(LOG_TAG, e.toString());
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "verifyPurchase: false");

			return false;
		}
	}

	//endregion
}
