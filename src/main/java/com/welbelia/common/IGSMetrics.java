/*
 * Reports purchases and restored purchases, each by order, product, category and page ids.
 */
package com.welbelia.common;

public interface IGSMetrics {
	void trackPurchase(String orderId, String productId, String categoryId, String pageId);
	void trackRestore(String orderId, String productId, String categoryId, String pageId);
}
