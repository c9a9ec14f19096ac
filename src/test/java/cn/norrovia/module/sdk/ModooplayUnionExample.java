package cn.norrovia.module.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEventDispatcher;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game: starts the SDK with this module, prints every JSON-RPC message the game receives,
 * sends two commands and a pay event (the store stand-in answers unpaid).
 */
@RunWith(RobolectricTestRunner.class)
public class ModooplayUnionExample {

    @Test
    public void playTheGame() {
        // the store's owner puts a product on sale
        BillingClient.products.add(new SkuDetails("{\"productId\":\"gems_100\",\"title\":\"100 Gems\","
                + "\"price\":\"NT$30\",\"price_currency_code\":\"TWD\"}"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JsonObject config = JsonObject.readFrom("{\"modules\":[\"cn.norrovia.module.sdk.ULModooplayUnion\"],"
                + "\"o_sdk_pay_modooplay_union_pay_info\":{\"1\":{\"payCode\":\"gems_100\",\"price\":99}}}");

        NorroViaManager.init(activity, config, (cmd, data) -> System.out.println("game <- " + cmd + " " + data));
        NorroViaManager.onJsonAPI("{\"cmd\":\"/c/getDynamicPayInfo\"}");
        NorroViaManager.onJsonAPI("{\"cmd\":\"/c/getChannelInfo\"}");
        ULEventDispatcher.getInstance().dispatchEventWith("eventShowChannelPay",
                JsonObject.readFrom("{\"payId\":\"1\",\"userData\":\"order-42\"}"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
