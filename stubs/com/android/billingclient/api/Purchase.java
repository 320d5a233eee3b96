// Stand-in for Google Play Billing's Purchase. The stand-in holds no signing key, so its purchases carry an empty signature.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    final String type;
    private final String originalJson;
    private final JSONObject json;
    boolean acknowledged;

    Purchase(String sku, String type, String token, int state, boolean autoRenewing) {
        this.type = type;
        try {
            json = new JSONObject().put("productId", sku).put("purchaseToken", token)
                    .put("purchaseState", state).put("autoRenewing", autoRenewing);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        originalJson = json.toString();
    }

    public String getSku() { return json.optString("productId"); }
    public String getPurchaseToken() { return json.optString("purchaseToken"); }
    /**
     * Returns the stored state as is; the library maps the raw JSON state, giving PENDING for 4
     * and PURCHASED otherwise.
     */
    public int getPurchaseState() { return json.optInt("purchaseState"); }
    public boolean isAutoRenewing() { return json.optBoolean("autoRenewing"); }
    /**
     * Kept apart from originalJson; the library reads it from the JSON's acknowledged field.
     */
    public boolean isAcknowledged() { return acknowledged; }
    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return ""; }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() { return purchases; }
    }
}
