/*
 * Starts a Remote Config fetch-and-activate and logs the result when the task completes. On
 * success it logs Firebase's boolean saying whether fetched values were activated; on failure it
 * logs the exception.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.ULLog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class ULFirebaseRemoteConfig {

    private static final String TAG = "ULFirebaseRemoteConfig";

    /**
     * 拉取并激活远程配置
     */
    public static void init() {
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ULLog.i(TAG, "fetchAndActivate:activated=" + task.getResult());
            } else {
                ULLog.e(TAG, "fetchAndActivate failed:" + task.getException());
            }
        });
    }
}
