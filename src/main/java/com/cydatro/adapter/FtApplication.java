/*
 * Sets static gameId and wechatAppId before the base onCreate runs.
 */
package com.cydatro.adapter;

public class FtApplication extends SdkApplication {

    @Override
    public void onCreate() {
        gameId = "19";
        wechatAppId = "YOUR_WECHAT_APP_ID";
        super.onCreate();
    }
}
