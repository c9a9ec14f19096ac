/*
 * Robolectric tests of the pay flow of the module that GameTestSupport starts, driven the way the
 * game drives it. Products go on sale in BillingClient's static lists, pay requests are dispatched
 * as events carrying payId and userData, and the main looper is idled so queued billing work runs.
 * The assertions check the JSON the game received, what stays in BillingClient.purchases, log tags
 * and the latest toast.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEventDispatcher;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

public class BillingTest extends GameTestSupport {

    /**
     * Builds {"payId":p,"userData":"u"+p}, so payId "1" expects userData "u1" in the result.
     */
    private void pay(String event, String payId) {
        ULEventDispatcher.getInstance().dispatchEventWith(event,
                JsonObject.readFrom("{\"payId\":\"" + payId + "\",\"userData\":\"u" + payId + "\"}"));
    }

    private static Purchase purchase(String sku, String token, boolean acknowledged) {
        // The orderId is "GPA." followed by the token; the payment test expects it reported as
        // item_id.
        return new Purchase("{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"" + token + "\",\"acknowledged\":" + acknowledged + "}");
    }

    /** Test code alone makes the store take the money: the next purchase flow ends paid. */
    private static void nextFlowPaid(Purchase purchase) throws Exception {
        // Replaces BillingClient's static listener with one that first records the purchase as
        // owned, then passes an OK result to the module's original listener. The next purchase
        // flow therefore ends as paid with no user action.
        Field field = BillingClient.class.getDeclaredField("listener");
        field.setAccessible(true);
        PurchasesUpdatedListener module = (PurchasesUpdatedListener) field.get(null);
        field.set(null, (PurchasesUpdatedListener) (result, purchases) -> {
            BillingClient.purchases.add(purchase);
            module.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                    Collections.singletonList(purchase));
        });
    }

    @Test
    public void dynamicPayInfoCommandAnswersTheStoreProducts() {
        sell("gems", "NT$30");
        start("{}");
        commands.clear();

        NorroViaManager.onJsonAPI("{\"cmd\":\"/c/getDynamicPayInfo\"}");

        JsonObject payInfo = received("/c/getDynamicPayInfoResult").get("payInfo").asObject();
        // Of CONFIG's pay ids 1, 2 and 3, only id 1's payCode "gems" is on sale, so only "1" is
        // listed.
        assertEquals("[1]", payInfo.names().toString());
        assertEquals("NT$30", payInfo.get("1").asObject().getString("displayPrice", ""));
    }

    @Test
    public void unpaidStoreCancels() {
        sell("gems", "NT$30");
        start("{}");

        // No paid flow is arranged here, and the request is expected to end as payCancel, code 2.
        // This event name opens a payment just as eventShowChannelPay does.
        pay("eventOpenModooplayUnionPay", "1");
        idle();

        assertEquals("{\"code\":2,\"msg\":\"payCancel\",\"payId\":\"1\",\"userData\":\"u1\"}", received("/c/payResult").toString());
    }

    @Test
    public void paidPurchaseIsDeliveredConsumedAndReported() throws Exception {
        sell("gems", "NT$30");
        start("{}");
        nextFlowPaid(purchase("gems", "t1", false));

        pay("eventShowChannelPay", "1");
        idle();

        assertEquals("{\"code\":1,\"msg\":\"paySuccess\",\"payId\":\"1\",\"userData\":\"u1\"}", received("/c/payResult").toString());
        assertTrue("consumed", BillingClient.purchases.isEmpty());
        // value=6.0 is CONFIG's price of 600 divided by 100, and item_id is the order id "GPA.t1".
        assertEquals("reportCustomEvent w_payment {item_id=GPA.t1, type=gpa, value=6.0}",
                ShadowLog.getLogsForTag("EmbedSDK").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("logEvent w_payment"));
    }

    @Test
    public void paidNonConsumableIsAcknowledgedAndNotRedeliveredAtNextStart() throws Exception {
        sell("vip", "NT$150");
        start("{}");
        nextFlowPaid(purchase("vip", "t2", false));

        pay("eventShowChannelPay", "2");
        idle();
        // The second start queries owned purchases again. The acknowledged non-consumable must not
        // come back as "/c/prePayResult".
        start("{}");

        assertEquals(1, received("/c/payResult").getInt("code", -1));
        assertTrue("acknowledged", BillingClient.purchases.get(0).isAcknowledged());
        assertNull("delivered once", received("/c/prePayResult"));
    }

    @Test
    public void alreadyOwnedIsQueriedAndDeliveredFirstUnlessAcknowledged() {
        sell("gems", "NT$30");
        sell("vip", "NT$150");
        start("{}");
        BillingClient.purchases.add(purchase("gems", "t3", false));
        BillingClient.purchases.add(purchase("vip", "t4", true));

        pay("eventShowChannelPay", "1");
        idle();
        JsonObject gems = received("/c/payResult");
        pay("eventShowChannelPay", "2");
        idle();

        // The unacknowledged gems gets first 1 and is then consumed. The already acknowledged vip
        // gets first 0 and stays owned, so one purchase remains.
        assertEquals("{\"code\":1,\"msg\":\"已拥有该商品\",\"first\":1,\"payId\":\"1\",\"userData\":\"u1\"}", gems.toString());
        assertEquals("{\"code\":1,\"msg\":\"已拥有该商品\",\"first\":0,\"payId\":\"2\",\"userData\":\"u2\"}", received("/c/payResult").toString());
        assertEquals("gems consumed", 1, BillingClient.purchases.size());
    }

    @Test
    public void paymentErrorsShowTheirToast() {
        sell("gems", "NT$30");
        start("{}");

        // payId 3's payCode "unsold" is not on sale, so the request fails at once with payFailed,
        // code 0, and a toast; no idle is needed.
        pay("eventShowChannelPay", "3");
        assertEquals("{\"code\":0,\"msg\":\"payFailed\",\"payId\":\"3\",\"userData\":\"u3\"}", received("/c/payResult").toString());
        assertEquals("Product configuration does not exist!", ShadowToast.getTextOfLatestToast());

        commands.clear();
        pay("eventShowChannelPay", "1");
        // A second request while the first is still queued gets a toast and no answer. After
        // idling, only the first request's result arrives.
        pay("eventShowChannelPay", "1");
        assertEquals("Payment in progress", ShadowToast.getTextOfLatestToast());
        assertFalse("no answer to the second pay", commands.contains("/c/payResult"));
        idle();
        assertEquals("[/c/payResult]", commands.toString());
    }
}
