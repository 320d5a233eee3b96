// Stand-in for Google Play Billing's BillingClient: products from the asset store_catalogue.json; answers through the
// registered listeners on the main looper. Unpaid: a billing flow ends USER_CANCELED unless a test sets `paid`.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingClient {
    /** Set only by tests: a billing flow then ends with a purchase instead of a cancel. */
    public static boolean paid = false;

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) { this.context = context; }
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        /**
         * This is a no-op here, and build works without it.
         */
        public Builder enablePendingPurchases() { return this; }
        /**
         * Nothing is checked here, while Play Billing's build throws when the listener or
         * pending-purchase support is missing.
         */
        public BillingClient build() { return new BillingClient(context, listener); }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<SkuDetails> catalogue = new ArrayList<SkuDetails>();
    private final List<Purchase> owned = new ArrayList<Purchase>();
    private boolean ready;
    private int nextToken = 1;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    /**
     * A missing or unreadable catalogue asset ends setup here with SERVICE_DISCONNECTED and the
     * exception text.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            public void run() {
                try (InputStream in = context.getAssets().open("store_catalogue.json")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    JSONArray items = new JSONArray(out.toString("UTF-8"));
                    catalogue.clear();
                    for (int i = 0; i < items.length(); i++) catalogue.add(new SkuDetails(items.getJSONObject(i)));
                    ready = true;
                    stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "connected"));
                } catch (Exception e) {
                    stateListener.onBillingSetupFinished(result(BillingResponseCode.SERVICE_DISCONNECTED, e.toString()));
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        // Once connected, every feature counts as supported here, while Play Billing can answer
        // FEATURE_NOT_SUPPORTED.
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, feature);
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener skuListener) {
        handler.post(new Runnable() {
            public void run() {
                if (!ready) {
                    skuListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
                    return;
                }
                List<SkuDetails> found = new ArrayList<SkuDetails>();
                for (SkuDetails item : catalogue) {
                    if (params.getSkusList().contains(item.getSku()) && item.getType().equals(params.getType())) found.add(item);
                }
                skuListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
            }
        });
    }

    /**
     * The activity is ignored here and no purchase screen opens, while Play Billing shows its
     * screen in it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        final SkuDetails sku = params.getSkuDetails();
        handler.post(new Runnable() {
            public void run() {
                if (!paid) {
                    listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "payment not completed"), null);
                    return;
                }
                boolean subs = SkuType.SUBS.equals(sku.getType());
                // Every purchase here is PURCHASED at once, while Play Billing can also deliver
                // PENDING ones.
                Purchase purchase = new Purchase(sku.getSku(), sku.getType(), "token-" + nextToken++, PurchaseState.PURCHASED, subs);
                owned.add(purchase);
                List<Purchase> purchases = new ArrayList<Purchase>();
                purchases.add(purchase);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    private Purchase find(String token, boolean remove) {
        for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
            Purchase p = it.next();
            if (p.getPurchaseToken().equals(token)) {
                if (remove) it.remove();
                return p;
            }
        }
        return null;
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        handler.post(new Runnable() {
            public void run() {
                boolean found = find(params.getPurchaseToken(), true) != null;
                consumeListener.onConsumeResponse(result(found ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""), params.getPurchaseToken());
            }
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        handler.post(new Runnable() {
            public void run() {
                Purchase p = find(params.getPurchaseToken(), false);
                if (p != null) p.acknowledged = true;
                ackListener.onAcknowledgePurchaseResponse(result(p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""));
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<Purchase>();
        for (Purchase p : owned) {
            if (p.type.equals(skuType)) list.add(p);
        }
        return new Purchase.PurchasesResult(list);
    }
}
