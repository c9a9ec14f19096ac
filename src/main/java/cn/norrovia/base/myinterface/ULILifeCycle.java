/*
 * Optional interface for modules that want the game Activity's lifecycle callbacks.
 * NorroViaManager detects it with instanceof, and of these methods it forwards only
 * onConfigurationChanged.
 */
package cn.norrovia.base.myinterface;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * 游戏Activity的生命周期回调，由游戏转发给模块
 */
public interface ULILifeCycle {

    void onConfigurationChanged(Configuration newConfig);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onRestart();

    void onWindowFocusChanged(boolean hasFocus);

    void onAttachedToWindow();

    void onBackPressed();

    void onNewIntent(Intent newIntent);
}
