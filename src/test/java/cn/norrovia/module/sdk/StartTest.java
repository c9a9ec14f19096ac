/*
 * Checks what a start does with the store: it answers with the pay table built from store prices,
 * and it redelivers and consumes an owned purchase that was never delivered.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.eclipsesource.json.JsonObject;

import org.junit.Test;

public class StartTest extends GameTestSupport {

    @Test
    public void startAsksTheProductsAndRedeliversWhatWasNotDelivered() {
        sell("gems", "NT$30");
        BillingClient.purchases.add(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"gems\",\"purchaseToken\":\"t1\"}"));

        start("{}");

        JsonObject gems = received("/c/getDynamicPayInfoResult").get("payInfo").asObject().get("1").asObject();
        // price "3000.0" follows the store's NT$30 in hundredths, not CONFIG's 600.
        assertEquals("{\"payCode\":\"gems\",\"proName\":\"gems\",\"price\":\"3000.0\",\"currencyCode\":\"TWD\",\"displayPrice\":\"NT$30\"}", gems.toString());
        // The redelivered purchase has first 1 and an empty userData, since no pay request
        // supplied one.
        assertEquals("{\"userData\":\"\",\"payId\":\"1\",\"code\":1,\"first\":1,\"msg\":\"补发成功\"}", received("/c/prePayResult").toString());
        assertTrue("consumed", BillingClient.purchases.isEmpty());
    }
}
