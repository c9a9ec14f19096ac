/*
 * Base class for the Robolectric tests. It starts the SDK as a game does, in a Robolectric
 * Activity, with CONFIG plus each test's changes, and records every message sent to the game. The
 * event listeners and BillingClient's product and purchase lists are static, so clearStaticState
 * empties them before each test. NorroViaManager's module list is reset by init itself.
 */
package cn.norrovia.module.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEventDispatcher;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.eclipsesource.json.JsonObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plays the game: starts the SDK from its Activity with a config and keeps the JSON-RPC messages it receives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestSupport {

    /**
     * Names one module, game id 5 and channel 2, plus the channel's pay table. payId 1 is the
     * consumable "gems" at 600, 2 is the non-consumable "vip" at 3000, and 3 is "unsold" with no
     * consumable flag.
     */
    static final String CONFIG = "{\"modules\":[\"cn.norrovia.module.sdk.ULModooplayUnion\"],"
            + "\"cop_channel_id\":\"2\",\"cop_game_id\":\"5\",\"o_sdk_pay_modooplay_union_pay_info\":{"
            + "\"1\":{\"payCode\":\"gems\",\"price\":600,\"consumable\":\"1\"},"
            + "\"2\":{\"payCode\":\"vip\",\"price\":3000,\"consumable\":\"0\"},"
            + "\"3\":{\"payCode\":\"unsold\",\"price\":100}}}";

    /**
     * commands and data are filled at the same indexes, so received can pair a command with its
     * data.
     */
    final List<String> commands = new ArrayList<>();
    final List<JsonObject> data = new ArrayList<>();
    Activity activity;

    @Before
    public void clearStaticState() throws Exception {
        // the event listeners and the store outlive a test in Robolectric's class loader
        Field listeners = ULEventDispatcher.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((Map<?, ?>) listeners.get(ULEventDispatcher.getInstance())).clear();
        BillingClient.products.clear();
        BillingClient.purchases.clear();
    }

    void start(String configChanges) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // merge replaces matching top-level keys, so {"cop_game_id":"11"} changes only the game
        // id.
        JsonObject config = JsonObject.readFrom(CONFIG).merge(JsonObject.readFrom(configChanges));
        NorroViaManager.init(activity, config, (cmd, json) -> {
            commands.add(cmd);
            data.add(json);
        });
        // Idling lets results the module posts during init, such as those StartTest checks, arrive
        // before start returns.
        idle();
    }

    /** The data of the last message with this command, or null. */
    JsonObject received(String cmd) {
        // lastIndexOf picks the newest message when the same command arrived more than once.
        int index = commands.lastIndexOf(cmd);
        return index < 0 ? null : data.get(index);
    }

    static void sell(String sku, String price) {
        BillingClient.products.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"title\":\"" + sku
                + " (Game)\",\"name\":\"" + sku + "\",\"price\":\"" + price + "\",\"price_currency_code\":\"TWD\"}"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
