/*
 * Contract for an in-app purchase backend: lifecycle hooks, an activity-result hook that reports
 * whether it handled the result, and calls to buy, consume, fetch product data for, and restore
 * items.
 */
package com.welbelia.common;

import android.content.Intent;

public interface IGSIAPProvider {
	abstract boolean getIsInitialized();

	abstract void onResume();
	abstract void onPause();
	abstract void onStop();
	abstract void onDestroy();
	abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

	abstract void buyItem(final String itemId);
	abstract void consumeItem(String productID);

	abstract void requestPurchaseData(final String[] itemIds);
	
	abstract void restorePurchases();
}
