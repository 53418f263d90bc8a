package com.cydatro.adapter;

import android.app.Application;

/**
 * The static fields stay null until a subclass assigns them in onCreate.
 */
public class SdkApplication extends Application {

    /** 微信 AppId */
    public static String wechatAppId;
    /** 游戏ID */
    public static String gameId;

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
