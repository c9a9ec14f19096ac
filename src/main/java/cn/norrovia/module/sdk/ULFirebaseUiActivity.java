/*
 * Activity that, as soon as it is created, signs the player in anonymously with Firebase Auth and
 * logs either the user id or the failure. It finishes itself in both cases, so control returns to
 * the Activity that started it.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.os.Bundle;

import cn.norrovia.base.ULLog;

import com.google.firebase.auth.FirebaseAuth;

/**
 * 登录页：用Firebase Auth登录玩家后关闭
 */
public class ULFirebaseUiActivity extends Activity {

    private static final String TAG = "ULFirebaseUiActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ULLog.i(TAG, "signed in:uid=" + task.getResult().getUser().getUid());
            } else {
                ULLog.e(TAG, "sign in failed:" + task.getException());
            }
            finish();
        });
    }
}
