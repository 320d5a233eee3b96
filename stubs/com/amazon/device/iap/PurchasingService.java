// Stand-in for the Amazon IAP PurchasingService: products from the asset store_catalogue.json; answers through the
// registered listener on the main looper. Unpaid: a purchase ends FAILED unless a test sets `paid`.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    /**
     * This is always true here, while the Amazon SDK sets it according to whether the app runs
     * under App Tester.
     */
    public static final boolean IS_SANDBOX_MODE = true;
    /** Set only by tests: a purchase then ends with a receipt instead of FAILED. */
    public static boolean paid = false;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<String, Product> catalogue = new HashMap<String, Product>();
    private static final List<Receipt> owned = new ArrayList<Receipt>();
    private static PurchasingListener listener;
    private static int nextReceipt = 1;

    private PurchasingService() {}

    /**
     * The catalogue is read from the app's store_catalogue.json asset rather than from the
     * Appstore. A missing or bad file is only logged and leaves the catalogue empty.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
        catalogue.clear();
        try (InputStream in = context.getAssets().open("store_catalogue.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            JSONArray items = new JSONArray(out.toString("UTF-8"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                catalogue.put(item.getString("sku"), new Product(item.getString("sku"), item.getString("type"), item.getString("title"), item.getString("price")));
            }
        } catch (Exception e) {
            android.util.Log.e("PurchasingService", "no store catalogue: " + e);
        }
    }

    private interface Answer { void send(PurchasingListener l, RequestId id); }

    private static RequestId request(final Answer answer) {
        final RequestId id = new RequestId();
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) answer.send(listener, id);
            }
        });
        return id;
    }

    public static RequestId getUserData() {
        return request(new Answer() {
            public void send(PurchasingListener l, RequestId id) {
                // No user data such as user id or marketplace is attached here, unlike Amazon's
                // response.
                l.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL));
            }
        });
    }

    public static RequestId getProductData(final Set<String> skus) {
        return request(new Answer() {
            public void send(PurchasingListener l, RequestId id) {
                Map<String, Product> found = new HashMap<String, Product>();
                for (String sku : skus) {
                    // Unknown SKUs are simply left out here, while Amazon reports them as
                    // unavailable SKUs.
                    if (catalogue.containsKey(sku)) found.put(sku, catalogue.get(sku));
                }
                l.onProductDataResponse(new ProductDataResponse(catalogue.isEmpty()
                        ? ProductDataResponse.RequestStatus.FAILED : ProductDataResponse.RequestStatus.SUCCESSFUL, found));
            }
        });
    }

    public static RequestId purchase(final String sku) {
        return request(new Answer() {
            public void send(PurchasingListener l, RequestId id) {
                Product product = catalogue.get(sku);
                PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
                Receipt receipt = null;
                if (product == null) {
                    status = PurchaseResponse.RequestStatus.INVALID_SKU;
                } else if (!product.consumable() && find(sku) != null) {
                    status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
                } else if (paid) {
                    receipt = new Receipt("receipt-" + nextReceipt++, sku, product.consumable());
                    owned.add(receipt);
                    status = PurchaseResponse.RequestStatus.SUCCESSFUL;
                }
                l.onPurchaseResponse(new PurchaseResponse(id, status, receipt));
            }
        });
    }

    private static Receipt find(String sku) {
        for (Receipt r : owned) {
            if (r.getSku().equals(sku)) return r;
        }
        return null;
    }

    /**
     * reset is ignored here, so every owned receipt comes back on each call.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        return request(new Answer() {
            public void send(PurchasingListener l, RequestId id) {
                l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>(owned)));
            }
        });
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result != FulfillmentResult.FULFILLED) return;
        for (Receipt r : owned) {
            if (r.getReceiptId().equals(receiptId)) {
                if (r.consumable) owned.remove(r);
                return;
            }
        }
    }
}
