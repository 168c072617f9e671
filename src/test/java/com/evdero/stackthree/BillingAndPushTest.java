/*
 * Exercises the billing bridge calls against BillingTestStore, plus push initialisation. Each test
 * clears the store first, so offers, paid marks and held purchases from one test do not reach the
 * next. call sends a script call, idle runs pending main-looper work such as posted billing
 * replies, and reply or replies reads what the page received.
 */
package com.evdero.stackthree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingTestStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** In-app billing on the unpaid stand-in, and push initialisation. */
public class BillingAndPushTest extends PageHarness {

    @Before
    public void emptyStore() {
        BillingTestStore.clear();
    }

    private void initialize() throws Exception {
        call("googleinappbilling.initialize");
        // The "enabled" reply is the first one, and any restore events follow it.
        assertEquals("enabled", replies().get(0).getString("result"));
    }

    /**
     * Billing replies are posted to the UI thread, so the looper has to run before the reply can
     * be read.
     */
    private JSONObject callAndIdle(String method, Object... args) throws Exception {
        call(method, args);
        idle();
        return reply();
    }

    @Test
    public void nothingAnswersBeforeInitialize() throws Exception {
        start();
        call("googleinappbilling.hasproduct", "productid", "coins");
        call("googleinappbilling.requestproductdata", "product0", "coins");
        call("googleinappbilling.buyproduct", "productid", "coins");
        call("googleinappbilling.consumeproduct", "purchasetoken", "t");
        call("googleinappbilling.restorepurchases");
        idle();
        // Without a successful initialize there is no helper, so every call is dropped unanswered.
        assertTrue(replies().isEmpty());
    }

    @Test
    public void initializeMarksHeldPurchasesOwnedAndRestoresThem() throws Exception {
        BillingTestStore.hold("coins", "tok-coins");
        BillingTestStore.hold("removeads", "tok-ads");
        start();
        call("android.listenforevent", "event", "iapPurchaseRestored");
        initialize();

        List<JSONObject> replies = replies();
        // The reply list holds "enabled" and one restore event for coins. The held removeads
        // purchase is marked owned without an event.
        assertEquals(2, replies.size());
        assertEquals("iapPurchaseRestored", replies.get(1).getString("_event"));
        assertEquals("coins", replies.get(1).getString("productId"));
        assertEquals("tok-coins", replies.get(1).getString("purchaseToken"));
        assertTrue(callAndIdle("googleinappbilling.hasproduct", "productid", "removeads").getBoolean("result"));
        assertTrue(callAndIdle("googleinappbilling.hasproduct", "productid", "coins").getBoolean("result"));
        assertFalse(callAndIdle("googleinappbilling.hasproduct", "productid", "gems").getBoolean("result"));

        // The reply has the getPurchases shape: a count, then each held purchase in the order it
        // was held, with its productId and signature under item<n>.
        JSONObject restored = callAndIdle("googleinappbilling.restorepurchases");
        assertEquals("success", restored.getString("result"));
        assertEquals(2, restored.getInt("count"));
        assertEquals("coins", restored.getString("item0.productId"));
        assertEquals("signature-coins", restored.getString("item0.signature"));
        assertEquals("removeads", restored.getString("item1.productId"));
    }

    @Test
    public void productDataListsKnownProducts() throws Exception {
        BillingTestStore.offer("coins", "$0.99");
        BillingTestStore.offer("gems", "$1.99");
        start();
        initialize();
        JSONObject data = callAndIdle("googleinappbilling.requestproductdata", "product0", "gems", "product1", "unknown");
        assertEquals("success", data.getString("result"));
        // The unknown id is absent from the service's answer, so the count is 1 and gems is item0.
        assertEquals(1, data.getInt("count"));
        assertEquals("gems", data.getString("item0.productId"));
        assertEquals("$1.99", data.getString("item0.price"));
    }

    @Test
    public void buyingFailsUnpaidOrUnknown() throws Exception {
        BillingTestStore.offer("coins", "$0.99");
        start();
        initialize();
        // With no product data requested yet, there are no cached details for coins, and the buy
        // fails.
        assertEquals("failure", callAndIdle("googleinappbilling.buyproduct", "productid", "coins").getString("result"));

        callAndIdle("googleinappbilling.requestproductdata", "product0", "coins");
        JSONObject unpaid = callAndIdle("googleinappbilling.buyproduct", "productid", "coins");
        assertEquals("failure", unpaid.getString("result"));
        // 1 is the user-canceled code, answered through the purchases listener after the flow
        // starts for an unpaid product.
        assertEquals(1, unpaid.getInt("responseCode"));
        // A failed buy leaves the ownership flag unset.
        assertFalse(callAndIdle("googleinappbilling.hasproduct", "productid", "coins").getBoolean("result"));
    }

    @Test
    public void testPaidPurchaseSucceedsAndCanBeConsumed() throws Exception {
        BillingTestStore.offer("gems", "$1.99");
        BillingTestStore.markPaid("gems");
        start();
        initialize();
        callAndIdle("googleinappbilling.requestproductdata", "product0", "gems");

        JSONObject bought = callAndIdle("googleinappbilling.buyproduct", "productid", "gems");
        assertEquals("success", bought.getString("result"));
        assertEquals("gems", bought.getString("item0.productId"));
        assertEquals("signature-gems", bought.getString("signature"));
        String token = bought.getString("purchaseToken");
        assertTrue(callAndIdle("googleinappbilling.hasproduct", "productid", "gems").getBoolean("result"));

        // An unknown token fails, while the token from the successful buy is consumed.
        assertEquals("failure", callAndIdle("googleinappbilling.consumeproduct", "purchasetoken", "not-held").getString("result"));
        assertEquals("success", callAndIdle("googleinappbilling.consumeproduct", "purchasetoken", token).getString("result"));
        // Once consumed, the purchase no longer appears in the restored list.
        assertEquals(0, callAndIdle("googleinappbilling.restorepurchases").getInt("count"));
    }

    @Test
    public void oneSignalInitializesWithTheApplicationAndAppId() throws Exception {
        start();
        call("onesignal.initialize");
        // Push initialisation sends no reply; the check is on the second and third log lines under
        // its tag, which name the package and the app id.
        assertTrue(replies().isEmpty());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OneSignalStandIn");
        assertEquals("initWithContext com.evdero.stackthree", logs.get(1).msg);
        assertEquals("setAppId YOUR_ONESIGNAL_APP_ID", logs.get(2).msg);
    }
}
