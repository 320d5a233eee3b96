// Stand-in for Google Play Billing's SkuDetails: one entry of the stand-in's store catalogue.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String sku, type, title, price;

    SkuDetails(JSONObject item) throws JSONException {
        sku = item.getString("sku");
        // Any type but "subscription" becomes INAPP; the library returns the JSON type unchanged.
        type = "subscription".equals(item.getString("type")) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        title = item.getString("title");
        price = item.getString("price");
    }

    public String getSku() { return sku; }
    public String getType() { return type; }
    public String getTitle() { return title; }
    public String getPrice() { return price; }
}
