/*
 * Robolectric tests call AivoSdkBridge.paymentIAP after a guest login and read back the result
 * JSON and the alert text the bridge produces. The billing stub answers a flow as unpaid unless
 * setNextFlowPurchaseState was called first, and it clears that state after each flow. So the
 * cancelled case needs no setup, while the paid case sets PURCHASED and then PENDING before the
 * matching calls. The last test shows that rejected input raises an alert and sends no result.
 */
package com.zalmetec.mobile.b70la;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 8: paymentIAP as Unity calls it, through the server's purchase record and Play's billing flow. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends AppHarness {

    /**
     * Fixes the five trailing paymentIAP arguments to one set of sample values, so each test
     * varies only the user, product and order number.
     */
    private static void buy(String userId, String productId, String orderNo) {
        AivoSdkBridge.paymentIAP(userId, productId, orderNo, "60 gems", "0.99", "s1", "role-7", "{\"slot\":1}");
    }

    @Test
    public void unpaidFlowIsReportedCancelled() throws Exception {
        // With no purchase state set, the stub's launchBillingFlow posts USER_CANCELED (code 1)
        // with a null purchase list.
        buy(loginAsGuest().getString("userid"), "la.aivo.svlegend.gem60", "order-1001");
        JSONObject result = awaitResult("paymentIAP");
        assertEquals(-1, result.getInt("status"));
        // The errorcode carries the billing response code through, so USER_CANCELED gives 1.
        assertEquals(1, result.getInt("errorcode"));
        assertEquals("You have cancelled the transaction.", result.getString("message"));
        // The alert joins the errorcode and the message, so code 1 gives "Payment failed (1): "
        // followed by the message.
        assertEquals("Payment failed (1): You have cancelled the transaction.", awaitAlert());
    }

    @Test
    public void paidFlowIsConsumedAndVerified() throws Exception {
        String userId = loginAsGuest().getString("userid");
        // This must come before buy, because the stub reads and clears the state inside
        // launchBillingFlow; a PURCHASED flow also lands in the stub's owned list, which lets the
        // later consume find its token.
        BillingClient.setNextFlowPurchaseState(Purchase.PurchaseState.PURCHASED);
        buy(userId, "la.aivo.svlegend.gem300", "order/2002");
        JSONObject result = awaitResult("paymentIAP");
        assertEquals(1, result.getInt("status"));
        assertEquals("Your purchase has been delivered.", result.getString("message"));
        assertEquals("Payment complete: Your purchase has been delivered.", awaitAlert());
        // The log can appear after the result reaches the test, so the test idles until it shows
        // up instead of checking it once.
        idleUntil(() -> ShadowLog.getLogsForTag("IAP_Tag").stream().anyMatch(log -> log.msg.equals("renew item success!")));
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").stream().anyMatch(log -> log.msg.startsWith("event af_purchase")));

        // The stub does not add a PENDING purchase to the owned list, but it still reports it with
        // OK, and the bridge answers with errorcode -7.
        BillingClient.setNextFlowPurchaseState(Purchase.PurchaseState.PENDING);
        buy(userId, "la.aivo.svlegend.gem300", "order-2003");
        assertEquals(-7, awaitResult("paymentIAP").getInt("errorcode"));
    }

    @Test
    public void checksComeBeforeAnyPurchase() throws Exception {
        String userId = loginAsGuest().getString("userid");
        buy(userId, "", "order-3001");
        assertEquals("Error: The product id is missing.", awaitAlert());
        // Every argument after the product id is empty here, yet the alert names the server id.
        AivoSdkBridge.paymentIAP(userId, "la.aivo.svlegend.gem60", "", "", "", "", "", "");
        assertEquals("Error: The server id is missing.", awaitAlert());
        buy("someone-else", "la.aivo.svlegend.gem60", "order-3002");
        assertEquals("Error: The user id is not the signed-in account.", awaitAlert());
        // The single entry is the login's result, so none of the three rejected calls sent a
        // paymentIAP result.
        assertEquals("only the login reached Unity", 1, results().size());
    }
}
