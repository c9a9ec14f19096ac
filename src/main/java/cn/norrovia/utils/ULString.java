/*
 * Looks up a string resource by name at run time, so callers need no R constant. getIdentifier
 * returns 0 for an unknown name, and that case returns defValue.
 */
package cn.norrovia.utils;

import android.content.Context;

public class ULString {

    /**
     * 按名称读取字符串资源，不存在时返回默认值
     */
    public static String get(Context context, String name, String defValue) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? defValue : context.getString(id);
    }
}
