/*
 * Asks Firebase Messaging for the device's push token asynchronously and only logs the outcome:
 * the token on success, the exception otherwise. The token is neither returned nor stored.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.ULLog;

import com.google.firebase.messaging.FirebaseMessaging;

public class ULFirebaseMessagingSdk {

    private static final String TAG = "ULFirebaseMessagingSdk";

    /**
     * 获取推送token并打印
     */
    public static void getToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ULLog.i(TAG, "token:" + task.getResult());
            } else {
                ULLog.e(TAG, "getToken failed:" + task.getException());
            }
        });
    }
}
