/*
 * Hosts the game and forwards every lifecycle, intent, activity-result and permission callback to
 * one Manager, each after the framework's own super call.
 */
package com.cydatro.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cydatro.resources.ResourceIds;
import com.cydatro.util.SplashScreen;

/**
 * 启动 Activity: builds and registers the Manager, shows the splash and hands its events on.
 */
public class AppActivity extends Activity {
    private Manager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = new Manager(this);
        // Registered as the shared instance before the splash or any intent is handled, so
        // BaseManager.getInstance gives it from onCreate on.
        BaseManager.setInstance(manager);
        SplashScreen.show(this, ResourceIds.DrawableIds.loading, ResourceIds.DrawableIds.logo_activity);
        // The launch intent takes the same path as later ones, so a link that starts the app
        // reaches the script just like one delivered to a running activity.
        onNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        manager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        manager.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        manager.onNewIntent(intent);
        // An intent without data still reaches the manager but sends no deep link.
        if (intent.getDataString() != null) {
            BaseManager.notifyDeepLink(intent.getDataString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        manager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        manager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
