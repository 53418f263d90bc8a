package com.cydatro.adapter;

import android.app.Application;

/**
 * The static fields stay null until a subclass assigns them in onCreate, but for passportHost,
 * which points the passport URLs at a host.
 */
public class SdkApplication extends Application {

    /** 微信 AppId */
    public static String wechatAppId;
    /** 游戏ID */
    public static String gameId;
    /** 账号服务地址 */
    public static String passportHost = "https://api.gamevendor.example";

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
