/*
 * Robolectric tests of what the started module reports and shows: level and video events sent to
 * AppsFlyer, the login screen opened on eventSetVersion, the pay table in channel info, and toast
 * texts after a language change. Game data goes in as "/c/postMegadata" commands whose data is a
 * JSON array. The AppsFlyer events are read back from the log under that tag.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEventDispatcher;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ReportTest extends GameTestSupport {

    private static void megadata(String data, int times) {
        for (int i = 0; i < times; i++) {
            // data is inserted as raw text, so it must already be valid JSON, such as
            // ["levelComplete",30001,1].
            NorroViaManager.onJsonAPI("{\"cmd\":\"/c/postMegadata\",\"data\":" + data + "}");
        }
    }

    /** The event names that reached AppsFlyer. */
    private static String appsFlyerEvents() {
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer")) {
            // Takes the second space-separated word of each log line as the event name.
            names.add(item.msg.split(" ")[1]);
        }
        return names.toString();
    }

    @Test
    public void game5LogsEveryThirdLevelAbove30000UpTo21AndKeepsCountingAfterARestart() {
        start("{}");
        // Level 30000 is expected to add nothing, and the count must carry across the second
        // start. The later completions take it past 21, yet the events stop at Level_21.
        megadata("[\"levelComplete\",30000,1]", 3);
        megadata("[\"levelComplete\",\"30001\",2]", 3);
        megadata("[\"levelComplete\",30001,1]", 2);
        start("{}");
        megadata("[\"levelComplete\",30001,1]", 22);

        assertEquals("[Level_3, Level_6, Level_9, Level_12, Level_15, Level_18, Level_21]", appsFlyerEvents());
    }

    @Test
    public void game11LogsMainEndlessAndTowerLevelsUpToTheirCaps() {
        start("{\"cop_game_id\":\"11\"}");
        // Six main completions must yield five main events and nine endless ones must yield eight,
        // so both are capped. One main_tower comes from the last three calls.
        megadata("[\"levelComplete\",61001,1]", 6);
        megadata("[\"levelComplete\",\"30001\",1]", 9);
        megadata("[\"levelComplete\",\"300011\",1]", 1);
        megadata("[\"commonEvent\",\"90001\",\"10\"]", 1);
        megadata("[\"commonEvent\",\"90001\",\"11\"]", 1);

        assertEquals("[main_level1, main_level2, main_level3, main_level4, main_level5, infinity_level1, infinity_level2, "
                + "infinity_level3, infinity_level4, infinity_level5, infinity_level6, infinity_level7, infinity_level8, "
                + "main_tower]", appsFlyerEvents());
    }

    @Test
    public void everySecondVideoLogsAnEventUpTo16() {
        start("{}");
        for (int i = 0; i < 18; i++) {
            // With an event at every second increase, 18 increases give Event_2 to Event_16 and
            // the last two pass the cap of 16.
            ULEventDispatcher.getInstance().dispatchEventWith("eventOnModooplayAdvVideoCountIncrease", null);
        }

        assertEquals("[Event_2, Event_4, Event_6, Event_8, Event_10, Event_12, Event_14, Event_16]", appsFlyerEvents());
    }

    @Test
    public void setVersionOpensTheLoginScreen() {
        start("{}");
        ULEventDispatcher.getInstance().dispatchEventWith("eventSetVersion", null);
        // The login screen is started from the game Activity, so its intent is read from that
        // Activity's shadow.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(ULFirebaseUiActivity.class.getName(), login.getComponent().getClassName());
        // Building the started Activity runs its onCreate. The anonymous sign-in completes and
        // calls finish, which isFinishing then reports.
        assertTrue("signed in and closed", Robolectric.buildActivity(ULFirebaseUiActivity.class, login).setup().get().isFinishing());
        assertTrue(ShadowLog.getLogsForTag("ULFirebaseUiActivity").get(0).msg.startsWith("signed in:uid="));    }

    @Test
    public void setVersionOpensNoLoginScreenWhenDisabled() {
        // A config value of 0 for i_sdk_modooplay_union_login_enabled turns the login screen off.
        start("{\"i_sdk_modooplay_union_login_enabled\":0}");
        ULEventDispatcher.getInstance().dispatchEventWith("eventSetVersion", null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void channelInfoCarriesThePayInfo() {
        start("{}");

        NorroViaManager.onJsonAPI("{\"cmd\":\"/c/getChannelInfo\"}");

        // The whole pay table from CONFIG must come back under "payInfo".
        assertEquals(JsonObject.readFrom(CONFIG).get("o_sdk_pay_modooplay_union_pay_info"),
                received("/c/getChannelInfoResult").get("payInfo"));
    }

    @Test
    public void languageChangeReadsTheMessagesAgain() {
        start("{}");
        JsonObject unsold = JsonObject.readFrom("{\"payId\":\"3\"}");
        ULEventDispatcher.getInstance().dispatchEventWith("eventShowChannelPay", unsold);
        assertEquals("Product configuration does not exist!", ShadowToast.getTextOfLatestToast());

        // After the locale qualifier changes, the new configuration goes through NorroViaManager
        // to the module, and the next toast must be in Chinese.
        RuntimeEnvironment.setQualifiers("zh");
        NorroViaManager.onConfigurationChanged(activity.getResources().getConfiguration());
        ULEventDispatcher.getInstance().dispatchEventWith("eventShowChannelPay", unsold);

        assertEquals("商品配置不存在!", ShadowToast.getTextOfLatestToast());
    }
}
