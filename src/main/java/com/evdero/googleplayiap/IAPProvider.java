/*
 * Connects a script layer, which talks through JSCall callbacks, to the Play Billing client for
 * one-off in-app products. initialize builds a BillingClient with a purchases-updated listener and
 * connects it. When setup succeeds it creates the single static IAB helper, answers "enabled",
 * then marks the purchases the user already holds as owned. Each static entry point forwards to
 * that helper only while it exists, so calls made before setup, after a failed setup, after a
 * disconnect or after onDestroy are dropped and never answered. A product must be queried with
 * requestProductData before buyProduct, and a started buy parks its callback until the listener or
 * the timeout failsafe answers it.
 */
package com.evdero.googleplayiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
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
import com.evdero.baseutils.Android;
import com.evdero.baseutils.JSCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPProvider {


    // Static variables.
    private static IAB iab;

    /**
     * Multiplied by 1000 in scheduleTimeoutFailsafe, which gives a delay of 90,000 ms before a
     * purchase that is not yet in the PURCHASED state is reported as failed.
     */
    public final static int TIMEOUT_IN_SECONDS = 90;

    /**
     * Holds the connected client, the activity used for UI-thread replies and the ownership
     * preferences. The two maps are static, so they survive when a reconnect creates a new helper.
     */
    private static class IAB {

        public final static int BILLING_RESPONSE_RESULT_OK = 0;

        public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

        public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

        public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

        public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

        public final static int BILLING_RESPONSE_RESULT_ERROR = 6;

        public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

        public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

        /**
         * The only type requestProductData asks for, so subscriptions never enter the details
         * cache.
         */
        public final static String ITEM_TYPE_INAPP = "inapp";

        public final static String ITEM_TYPE_SUBS = "subs";

        /**
         * Pending buy callbacks keyed by SKU, filled when a billing flow starts and read by the
         * purchases listener and the timeout failsafe. put replaces any earlier entry, so the
         * listener can only reach the latest callback for a SKU.
         */
        private static HashMap<String, JSCall> buyRequestsPerSku = new HashMap<>();

        /**
         * Filled by requestProductData. buyProduct needs these details to start a flow, and
         * reportSuccessfulPurchase copies the product fields from them.
         */
        private static HashMap<String, SkuDetails> skuDetailsForProduct = new HashMap<>();

        private BillingClient billingClient;

        private Activity activity;

        /**
         * One boolean per SKU in the app-private file named after the package; hasProduct reads
         * these flags instead of asking the billing service.
         */
        private SharedPreferences preferences = null;

        /**
         * Opens the ownership preferences at construction. The JSCall argument is not kept.
         */
        public IAB(BillingClient inBillingClient, JSCall inCallbackUnused, Activity activity) {
            this.billingClient = inBillingClient;
            this.activity = activity;

            preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        }

        /**
         * Posts to the UI thread and answers with the product's cached detail fields under item0.,
         * plus responseCode, signature, purchaseToken, count 1, result "success" and an empty
         * message. It reads skuDetailsForProduct, so the SKU must have been queried in this
         * process.
         */
        void reportSuccessfulPurchase (final BillingResult billingResult, final Purchase purchase, final JSCall c, Activity activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> ret = new HashMap<>();

                    String signature = purchase.getSignature();

                    // Index 0 gives keys such as item0.productId and item0.price, the same shape
                    // as the first entry of a product-data reply.
                    copyJsonProductInfo(ret, skuDetailsForProduct.get(purchase.getSku()).getOriginalJson(), 0);

                    ret.put("responseCode", billingResult.getResponseCode());
                    ret.put("signature", signature);
                    ret.put("purchaseToken", purchase.getPurchaseToken());
                    ret.put("count", 1);
                    ret.put("result", "success");
                    ret.put("message", "");

                    c.done(ret);
                }
            });
        }

        /**
         * Posts to the UI thread and answers with count 0, result "failure", an empty signature
         * and the given cause as message, so callers see the same keys on every failure path.
         */
        void reportPurchaseFailure (final BillingResult billingResult, Activity activity, final JSCall c, final String cause) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> ret = new HashMap<>();

                    ret.put("responseCode", billingResult.getResponseCode());
                    ret.put("count", 0);
                    ret.put("result", "failure");
                    ret.put("signature", "");
                    ret.put("message", cause);

                    c.done(ret);
                }
            });
        }

        /**
         * The static onDestroy clears iab right after this, so no entry point reaches the nulled
         * client.
         */
        public void onDestroy() {
            billingClient.endConnection();
            billingClient = null;
        }

        /**
         * Does nothing: purchase results arrive through the purchases-updated listener, not
         * through activity results.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        /**
         * apply updates the in-memory preferences at once and writes to disk in the background, so
         * a hasProduct call right after sees the new value.
         */
        private void setOwnership(String sku, boolean owned) {
            preferences.edit().putBoolean(sku, owned).apply();
        }

        /**
         * Query the details of the requested products.
         */
        public void requestProductData(final JSCall c) {
            // Each index from product0 to product99 is checked on its own, so gaps are allowed:
            // product0 and product2 are both collected even if product1 is absent. Keys from
            // product100 upward are ignored.
            ArrayList<String> skuList = new ArrayList<>();
            for (int i = 0; i != 100; ++i) {
                // The "-missing-" default marks an absent key. Because the comparison ignores
                // case, a product id spelled like that is skipped as well.
                String productId = c.getString("product" + i, "-missing-");
                if (productId != null && !"-missing-".equalsIgnoreCase(productId)) {
                    skuList.add(productId);
                }
            }
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            builder.setSkusList(skuList).setType(ITEM_TYPE_INAPP);
            billingClient.querySkuDetailsAsync(builder.build(),
                    new SkuDetailsResponseListener() {
                        public void onSkuDetailsResponse(final BillingResult billingResult,
                                                         final List<SkuDetails> skuDetailsList) {
                            // The reply is built and sent on the UI thread, like every other
                            // asynchronous reply in this helper.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    HashMap<String, Object> ret = new HashMap<>();

                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        // i counts the details the service returned, not the ids
                                        // that were asked for. Asking for gems and an unknown id
                                        // gives count 1, with gems under item0.
                                        int i = 0;
                                        for (SkuDetails sd : skuDetailsList) {

                                            copyJsonProductInfo(ret, sd.getOriginalJson(), i++);

                                            // Caches each returned product so buyProduct can start
                                            // a flow for it later.
                                            skuDetailsForProduct.put(sd.getSku(), sd);
                                        }

                                        ret.put("count", i);
                                        ret.put("result", "success");
                                        c.done(ret);
                                    } else {
                                        // The error reply carries only result, set to "error: "
                                        // followed by the debug message; it has no count or item
                                        // fields.
                                        c.done("result", "error: " + billingResult.getDebugMessage());
                                    }
                                }
                            });
                        }
                    });
        }

        /**
         * Flattens each top-level key of a JSON object into destination as "item<count>.<key>".
         * Strings, booleans and ints are kept as they are, and any other value, such as a long,
         * double, nested object or array, is stored as its string form. With count 0,
         * {"productId":"gems","price":"$1.99"} becomes item0.productId=gems and item0.price=$1.99.
         */
        private void copyJsonProductInfo(HashMap<String, Object> destination, String jsonObject, int count) {
            // extract product info
            try {
                JSONObject object = new JSONObject(jsonObject);

                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();

                    Object objectValue = object.get(key);
                    if (objectValue instanceof String || objectValue instanceof Boolean || objectValue instanceof Integer) {
                        destination.put("item" + count + "." + key, objectValue);

                    } else {
                        destination.put("item" + count + "." + key, objectValue.toString());

                    }
                }
            } catch (JSONException e) {
                // Malformed JSON fails in the constructor before any key is copied, so the
                // caller's reply goes out without this item's fields.
                e.printStackTrace();
            }
        }

        /**
         * Starts the process of buying a product.
         */
        public void buyProduct(JSCall c) {
            String productId = c.getString("productid", "");
            BillingFlowParams flowParams = BillingFlowParams
                    .newBuilder()
                    .setSkuDetails(skuDetailsForProduct.get(productId))
                    .build();
            // This result only tells whether the flow started. The purchase outcome arrives later
            // in onPurchasesUpdated.
            BillingResult responseCode = billingClient.launchBillingFlow(activity, flowParams);

            // Listed error codes are answered at once with result "failure" and a message such as
            // "got 1" for a user cancel. OK parks the callback for the listener. Any other code
            // falls to default, and the callback is neither answered nor stored.
            switch (responseCode.getResponseCode()) {
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                case BillingClient.BillingResponseCode.ERROR:
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                case BillingClient.BillingResponseCode.USER_CANCELED: {
                    c.done("result", "failure", "message", "got " + responseCode.getResponseCode());
                    break;
                }

                case BillingClient.BillingResponseCode.OK: {
                    buyRequestsPerSku.put(productId, c);
                    break;
                }

                default:
                    break;
            }
        }

        /**
         * Mark existing purchases as owned and report restored ones.
         */
        private void consumePendingPurchases(Context context) {
            // Every held purchase ends up marked owned, whatever its state. An iapPurchaseRestored
            // event is fired only for a purchase in the PURCHASED state whose SKU does not match
            // "removeads".
            Purchase.PurchasesResult inAppResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> inAppPurchases = inAppResult.getPurchasesList();

            for (Purchase p : inAppPurchases) {
                // A case-insensitive substring check, so any SKU containing "removeads" in any
                // casing takes this branch.
                if (p.getSku().toLowerCase().contains("removeads")) {
                    // NOTE what if google play somehow forgets we purchased "removeads"
                    // and we need to restore the purchase?
                    setOwnership(p.getSku(), true);
                } else if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    HashMap<String, Object> ret = new HashMap<>();

                    ret.put("productId", p.getSku());
                    ret.put("id", p.getSku());
                    ret.put("responseCode", p.getPurchaseToken());
                    ret.put("purchaseToken", p.getPurchaseToken());

                    setOwnership(p.getSku(), true);
                    // Listeners registered for iapPurchaseRestored receive the productId, id and
                    // purchaseToken fields built above.
                    Android.fireEvent("iapPurchaseRestored", ret);
                } else {
                    setOwnership(p.getSku(), true);
                }
            }
        }

        /**
         * Ask what products have been purchased.
         */
        public void getPurchases(JSCall c) {
            // Answers synchronously from the client's purchase query. count is the list size, and
            // each purchase's own JSON is flattened under item<n>. before the signature and
            // productId keys are added. Each listed SKU is also marked owned.
            HashMap<String, Object> ret = new HashMap<>();

            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

            ret.put("count", result.getPurchasesList().size());

            int count = 0;
            for (Purchase p : result.getPurchasesList()) {
                String signature = p.getSignature();
                String productId = p.getSku();

                copyJsonProductInfo(ret, p.getOriginalJson(), count);

                // These puts come after the JSON copy, so these two keys override any field of the
                // same name taken from the purchase JSON.
                ret.put("item" + count + ".signature", signature);
                ret.put("item" + count + ".productId", productId);

                setOwnership(productId, true);

                ++count;
            }

            ret.put("result", "success");

            c.done(ret);
        }

        /**
         * Check if the app has a specific product.
         */
        public void hasProduct(JSCall c) {
            // Reads only the local flag, so an SKU that was never marked owned answers false.
            String productId = c.getString("productid", "");
            HashMap<String, Object> ret = new HashMap<>();
            ret.put("result", preferences.getBoolean(productId, false));

            c.done(ret);
        }

        /**
         * Tell the app to store that the product no longer exists, and can be re-purchased
         */
        public void consumeProduct(final JSCall c) {
            String purchaseToken = c.getString("purchasetoken", "");
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

            // The reply reports only the consume result; the ownership flag in preferences is left
            // as it was.
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(final BillingResult billingResult, String outToken) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only OK counts as success; an unknown or already consumed token gets
                            // result "failure".
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                c.done("result", "success");
                            } else {
                                c.done("result", "failure");
                            }
                        }
                    });
                }
            };

            iab.billingClient.consumeAsync(consumeParams, listener);
        }

        /**
         * Used for SKUs matching "removeads". Success is reported only after the acknowledgement
         * returns OK; any other code is answered as a failure carrying the service's debug
         * message.
         */
        public void acknowledgePurchase(final Purchase purchase, final JSCall c) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        reportSuccessfulPurchase(billingResult, purchase, c, activity);
                    } else {
                        reportPurchaseFailure(billingResult, activity, c, billingResult.getDebugMessage());
                    }
                }
            });
        }
    }

    /**
     * Initialize the Google interface for IAB.
     *
     * @param c The js callback object.
     * @param activity The set activity for the app.
     */
    public static void initialize(final JSCall c, final Activity activity) {

        // Matches each updated purchase to the callback parked under its SKU by buyProduct. A null
        // list means no purchase came back, such as after a cancel.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        JSCall cStored = IAB.buyRequestsPerSku.get(purchase.getSku());

                        if (cStored != null) {

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // A completed purchase is marked owned and removed from the
                                // pending map, which also stops the timeout failsafe from firing
                                // for it. "removeads" SKUs are acknowledged before the success
                                // reply; other SKUs get the success reply at once.
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    iab.setOwnership(purchase.getSku(), true);

                                    IAB.buyRequestsPerSku.remove(purchase.getSku());

                                    if (purchase.getSku().toLowerCase().contains("removeads")) {
                                        iab.acknowledgePurchase(purchase, cStored);
                                    } else {
                                        iab.reportSuccessfulPurchase(billingResult, purchase, cStored, activity);
                                    }
                                } else {
                                    // Any state other than PURCHASED, such as pending, leaves the
                                    // callback parked, and the failsafe answers it with a failure
                                    // after the timeout if it is still parked then.
                                    scheduleTimeoutFailsafe(billingResult, cStored, activity);
                                }
                            } else {
                                iab.reportPurchaseFailure(billingResult, activity, cStored, "No ongoing purchase could be found");
                            }
                        } else {
                            // When no callback is parked for this SKU, the failure goes to the
                            // first pending callback in the map's iteration order.
                            iab.reportPurchaseFailure(billingResult, activity, IAB.buyRequestsPerSku.entrySet().iterator().next().getValue(), "No ongoing purchase could be found");
                        }
                    }
                } else {
                    iab.reportPurchaseFailure(billingResult, activity, IAB.buyRequestsPerSku.entrySet().iterator().next().getValue(), billingResult.getDebugMessage());
                }
            }
        };

        // Pending purchases are enabled so that purchases in a non-PURCHASED state can reach the
        // listener and take the failsafe path.
        final BillingClient billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The null check keeps an existing helper, so a second successful setup
                    // neither replaces it nor answers again. After a disconnect iab is null, and
                    // the next successful setup builds a new helper.
                    if (iab == null) {
                        iab = new IAB(billingClient, c, activity);
                        c.done("result", "enabled");
                        // Runs after "enabled" is sent, so the script gets that reply before any
                        // iapPurchaseRestored events.
                        iab.consumePendingPurchases(activity);
                    }
                } else {
                    iab = null;
                    c.done("result", "disconnected");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                iab = null;
                c.done("result", "disconnected");
            }
        });
    }

    /**
     * Give user feedback if something went wrong with the purchase
     */
    private static void scheduleTimeoutFailsafe(final BillingResult billingResult, final Object cObj, final Activity activity) {
        // The no-argument Handler posts to the calling thread's looper; the runnable then moves to
        // the UI thread to show the toast and send the reply.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the purchase completed, the listener has already removed the
                        // callback, so nothing is shown or sent.
                        if (IAB.buyRequestsPerSku.containsValue(cObj)) {
                            Toast.makeText(activity, "Purchase failed. Please try again later.", Toast.LENGTH_LONG).show();
                            iab.reportPurchaseFailure(billingResult, activity, (JSCall) cObj, "Purchase timed out");
                        }
                    }
                });
            }
        }, 1000 * TIMEOUT_IN_SECONDS);
    }

    /**
     * Has to be called when the Activity onDestroy is being triggered.
     */
    public static void onDestroy() {
        // The null check makes repeated calls, or a call before setup, do nothing.
        if (IAPProvider.iab != null) {
            IAPProvider.iab.onDestroy();
            IAPProvider.iab = null;
        }
    }

    /**
     * Query the details of the requested products.
     *
     * @param c The js callback object.
     */
    public static void requestProductData(final JSCall c) {
        // Like each forwarder below, this does nothing while no helper exists, and the callback is
        // never answered.
        if (IAPProvider.iab != null) {
            IAPProvider.iab.requestProductData(c);
        }
    }

    /**
     * Ask what products have been purchased.
     *
     * @param c The js callback object.
     */
    public static void getPurchases(JSCall c) {
        if (IAPProvider.iab != null) {
            IAPProvider.iab.getPurchases(c);
        }
    }

    /**
     * Starts the process of buying a product.
     *
     * @param c The js callback object.
     */
    public static void buyProduct(JSCall c) {
        if (IAPProvider.iab != null) {
            IAPProvider.iab.buyProduct(c);
        }
    }

    /**
     * Needs to be called when Activity is getting the response.
     *
     * @param requestCode The code of the request.
     * @param resultCode  The code of the response result.
     * @param data        The data of the response.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (IAPProvider.iab != null) {
            IAPProvider.iab.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Check if the app has a specific product.
     *
     * @param c The js callback object.
     */
    public static void hasProduct(JSCall c) {
        if (IAPProvider.iab != null) {
            IAPProvider.iab.hasProduct(c);
        }
    }

    /**
     * Tell the app to store that the product no longer exists, and can be re-purchases
     */
    public static void consumeProduct(JSCall jsCallback) {
        if (IAPProvider.iab != null) {
            IAPProvider.iab.consumeProduct(jsCallback);
        }
    }


}
