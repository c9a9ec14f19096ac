/*
 * Single shared helper for SharedPreferences. Every call opens the private preferences file with
 * the given name from the given Context, so the same name always addresses the same file. Writes
 * go through apply, which updates the in-memory values at once, saves to disk in the background
 * and reports no failure.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * SharedPreferences读写，name为文件名
 */
public class ULSharedInfo {

    private static final ULSharedInfo instance = new ULSharedInfo();

    public static ULSharedInfo getInstance() {
        return instance;
    }

    private SharedPreferences get(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns defValue when the key is absent. A key stored with a different type makes
     * SharedPreferences throw ClassCastException.
     */
    public int getInt(Context context, String name, String key, int defValue) {
        return get(context, name).getInt(key, defValue);
    }

    public void putInt(Context context, String name, String key, int value) {
        get(context, name).edit().putInt(key, value).apply();
    }

    public String getString(Context context, String name, String key, String defValue) {
        return get(context, name).getString(key, defValue);
    }

    public void putString(Context context, String name, String key, String value) {
        get(context, name).edit().putString(key, value).apply();
    }

    public void remove(Context context, String name, String key) {
        get(context, name).edit().remove(key).apply();
    }

    public Map<String, ?> getAll(Context context, String name) {
        return get(context, name).getAll();
    }
}
