/*
 * Channel setup: initSdk starts Bugly, then registers the pay, share and image upload adapters; no
 * ad adapter is set, so isOpenFullAd reports "0".
 */
package com.cydatro.adapter;

import android.app.Activity;
import android.content.Intent;

/** 渠道接口注册 */
public class Manager extends BaseManager {

    public Manager(Activity activity) {
        super(activity);
    }

    @Override
    public void initSdk() {
        initBugly("YOUR_BUGLY_APP_ID");
        setPay(new UcPayAdapter());
        setShare(new HjjbShare());
        setUploadImage(new CompatImagePicker());
    }
    /**
     * These static methods hide BaseManager's and take effect only where they are called through
     * Manager.
     */
    public static String isExit()               		{ return "1";}
    public static String isLogin()              		{ return "1";}
    public static String isOpenVerified()       		{ return "1";}

    @Override
    public void pause() {
    }

    @Override
    public void resume() {

    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void finish() {

    }
}
