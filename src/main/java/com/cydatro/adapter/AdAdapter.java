/*
 * Base for a channel's full-screen ad code. BaseManager.setAD assigns activity, then calls init.
 */
package com.cydatro.adapter;

import android.app.Activity;

import com.cocos.lib.JsbBridge;

/**
 * 渠道广告适配
 *
 */
public abstract class AdAdapter {

    /** 当前 Activity */
    public Activity activity;

    /** 全屏广告状态 */
    public String adState = "1";

    /** 初始化广告 */
    public abstract void init();

    /** 显示全屏广告 */
    public abstract String showFullAd(String param);

    /** 手动加载广告 */
    public abstract String requestFullAd();

    /** 广告显示完毕 */
    public static void notifyAdEnd(boolean success) {
        // The script gets "1" for success and "-1" otherwise, under the "ad.end" event.
        JsbBridge.sendToScript("ad.end", success ? "1" : "-1");
    }
}
