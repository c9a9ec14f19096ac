/*
 * Static helpers that read typed values from eclipsesource JSON objects with defaults, read the
 * global config held by NorroViaManager, merge objects and show toasts. Every reader goes through
 * the private get, which treats a null object like a missing key. That lets callers chain lookups
 * on sections that may be absent.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.widget.Toast;

import cn.norrovia.base.NorroViaManager;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class ULTool {

    /**
     * 读取字符串值，数字等以文本返回；对象为null或键不存在时返回默认值
     */
    public static String GetJsonVal(JsonObject jsonObject, String key, String defValue) {
        return asString(get(jsonObject, key), defValue);
    }

    public static JsonObject GetJsonValObject(JsonObject jsonObject, String key, JsonObject defValue) {
        JsonValue value = get(jsonObject, key);
        // A present value of the wrong type is not replaced by the default: asObject, asArray and
        // asBoolean throw UnsupportedOperationException.
        return value == null ? defValue : value.asObject();
    }

    public static JsonArray GetJsonValArray(JsonObject jsonObject, String key, JsonArray defValue) {
        JsonValue value = get(jsonObject, key);
        return value == null ? defValue : value.asArray();
    }

    public static boolean GetJsonValBoolean(JsonObject jsonObject, String key, boolean defValue) {
        JsonValue value = get(jsonObject, key);
        return value == null ? defValue : value.asBoolean();
    }

    public static String asString(JsonValue value, String defValue) {
        if (value == null) {
            return defValue;
        }
        // Non-string values come back as their JSON text: 600 gives "600", true gives "true", and
        // an object gives its serialized form.
        return value.isString() ? value.asString() : value.toString();
    }

    /**
     * 数字或数字文本
     */
    public static int asInt(JsonValue value, int defValue) {
        if (value == null) {
            return defValue;
        }
        try {
            // Example: 30001 and "30001" both give 30001. "abc" gives defValue, and so does a
            // boolean, because its asString throws UnsupportedOperationException.
            return value.isNumber() ? value.asInt() : Integer.parseInt(value.asString());
        } catch (NumberFormatException | UnsupportedOperationException e) {
            return defValue;
        }
    }

    public static String getMergeJsonConfigString(String key, String defValue) {
        return GetJsonVal(NorroViaManager.getConfig(), key, defValue);
    }

    public static int getMergeJsonConfigInt(String key, int defValue) {
        return asInt(get(NorroViaManager.getConfig(), key), defValue);
    }

    private static JsonValue get(JsonObject jsonObject, String key) {
        return jsonObject == null ? null : jsonObject.get(key);
    }

    /**
     * 将b的键合并到a的副本中，replace为false时保留a中已有的值
     */
    public static JsonObject mergeJson(JsonObject a, JsonObject b, boolean replace) {
        // Copying a first leaves both inputs unchanged. With replace false, a key from b is added
        // only if a lacks it: a {x:1} and b {x:2,y:3} give {x:1,y:3}.
        JsonObject merge = new JsonObject().merge(a);
        for (JsonObject.Member member : b) {
            if (replace || merge.get(member.getName()) == null) {
                merge.set(member.getName(), member.getValue());
            }
        }
        return merge;
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static String[] getStrArray(String... strings) {
        return strings;
    }
}
