// Stand-in for Google Play Billing, a billing service not rebuilt here. It answers unpaid: nothing
// is bought. Its catalogue is empty, and only code in this package (the tests) can fill it or
// mark a product paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingClient {
    /** Known products by id, as the store would list them. */
    static final Map<String, SkuDetails> catalogue = new HashMap<>();
    /** Products whose purchase goes through. */
    static final Set<String> paid = new HashSet<>();
    /** Purchases the user holds. */
    static final List<Purchase> held = new ArrayList<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Reports OK at once on the calling thread; the library connects to the Play service and
     * answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    /**
     * Does nothing, unlike the library, which closes the connection.
     */
    public void endConnection() {
    }

    /**
     * Answers at once on the calling thread, where the library answers later.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (catalogue.containsKey(sku)) {
                found.add(catalogue.get(sku));
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    /**
     * OK for a product in the catalogue, then the listener hears, after this returns, that the
     * user cancelled, or for a paid product that it was bought.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.getSkuDetails();
        if (details == null || !catalogue.containsKey(details.getSku())) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item unavailable");
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!paid.contains(details.getSku())) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                return;
            }
            Purchase purchase;
            try {
                JSONObject json = new JSONObject()
                        .put("productId", details.getSku())
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", Purchase.PurchaseState.PURCHASED);
                purchase = new Purchase(json.toString(), "signature-" + details.getSku());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            held.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Ignores skuType and returns every held purchase, where the library returns only those of the
     * given type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(held));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        for (Purchase p : held) {
            if (p.getPurchaseToken().equals(token)) {
                held.remove(p);
                responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), token);
                return;
            }
        }
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), token);
    }

    /**
     * Answers OK at once without looking at the token.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without checks; the library's build throws when pending purchases were not
         * enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
