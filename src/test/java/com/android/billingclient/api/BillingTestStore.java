package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test-only access to the billing stand-in's store: only code in the tests can list a product,
 * mark it paid or hand the user a purchase.
 */
public class BillingTestStore {
    public static void clear() {
        BillingClient.catalogue.clear();
        BillingClient.paid.clear();
        BillingClient.held.clear();
    }

    public static void offer(String productId, String price) throws JSONException {
        String json = new JSONObject().put("productId", productId).put("type", "inapp")
                .put("price", price).put("title", productId).toString();
        BillingClient.catalogue.put(productId, new SkuDetails(json));
    }

    public static void markPaid(String productId) {
        BillingClient.paid.add(productId);
    }

    public static void hold(String productId, String purchaseToken) throws JSONException {
        String json = new JSONObject().put("productId", productId).put("purchaseToken", purchaseToken)
                .put("purchaseState", Purchase.PurchaseState.PURCHASED).toString();
        BillingClient.held.add(new Purchase(json, "signature-" + productId));
    }
}
