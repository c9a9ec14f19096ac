/*
 * Holds the SDK's static state and routes JSON between the game and its modules. init must run
 * before anything else: it stores the Activity, the config and the game's callback, then builds
 * each class listed in the config's "modules" array by reflection and calls its onInitModule.
 * onJsonAPI passes every game command to each module in creation order, and JsonRpcCall sends
 * module messages back through the stored callback. For "/c/getChannelInfo", each module then
 * fills one shared JsonObject, which goes back to the game as "/c/getChannelInfoResult".
 */
package cn.norrovia.base;

import android.app.Activity;
import android.content.res.Configuration;

import cn.norrovia.base.myinterface.ULILifeCycle;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK入口：游戏在其Activity中调用init，SDK按配置"modules"创建各模块；
 * 游戏与模块之间以JSON通信
 */
public class NorroViaManager {

    private static final String TAG = "NorroViaManager";

    /**
     * 游戏接收模块消息的回调
     */
    public interface JsonRpcCallBack {
        void onJsonRpcCall(String cmd, JsonObject data);
    }

    private static final List<ULModuleBaseSdk> modules = new ArrayList<>();
    private static Activity gameActivity;
    private static JsonObject config;
    private static JsonRpcCallBack jsonRpcCallBack;

    public static void init(Activity activity, JsonObject gameConfig, JsonRpcCallBack callBack) {
        gameActivity = activity;
        config = gameConfig;
        jsonRpcCallBack = callBack;
        // Clearing the list first makes a repeated init replace the module list rather than add to
        // it, which matters because the tests call init once per start.
        modules.clear();
        for (JsonValue className : ULTool.GetJsonValArray(config, "modules", new JsonArray())) {
            try {
                // The class needs an accessible no-argument constructor. A class that cannot be
                // found or built is logged and skipped, and the modules after it are still
                // created.
                ULModuleBaseSdk module = (ULModuleBaseSdk) Class.forName(className.asString()).getDeclaredConstructor().newInstance();
                // The module is added to the list before its onInitModule runs.
                modules.add(module);
                module.onInitModule();
            } catch (ReflectiveOperationException e) {
                ULLog.e(TAG, "module not created: " + className + " " + e);
            }
        }
    }

    public static Activity getGameActivity() {
        return gameActivity;
    }

    public static JsonObject getConfig() {
        return config;
    }

    /**
     * 模块发给游戏的消息
     */
    public static void JsonRpcCall(String cmd, JsonObject data) {
        // Before init sets the callback, jsonRpcCallBack is null and this call throws a
        // NullPointerException.
        jsonRpcCallBack.onJsonRpcCall(cmd, data);
    }

    /**
     * 游戏发给模块的命令 {"cmd": "/c/...", ...}
     */
    public static void onJsonAPI(String jsonString) {
        // The String that each module returns is discarded.
        for (ULModuleBaseSdk module : modules) {
            module.onJsonAPI(jsonString);
        }
        // The command is parsed a second time here. A command with no "cmd" falls back to the
        // empty default and does not match.
        if ("/c/getChannelInfo".equals(ULTool.GetJsonVal(JsonObject.readFrom(jsonString), "cmd", ""))) {
            JsonObject channelInfo = new JsonObject();
            // All modules write into the same object in creation order, so a later module's set
            // can replace a key set by an earlier one. The returned objects are ignored.
            for (ULModuleBaseSdk module : modules) {
                module.onResultChannelInfo(channelInfo);
            }
            JsonRpcCall("/c/getChannelInfoResult", channelInfo);
        }
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        for (ULModuleBaseSdk module : modules) {
            // Only modules that implement ULILifeCycle receive the new configuration.
            if (module instanceof ULILifeCycle) {
                ((ULILifeCycle) module).onConfigurationChanged(newConfig);
            }
        }
    }
}
