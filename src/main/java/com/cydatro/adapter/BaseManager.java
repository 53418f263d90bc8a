/*
 * Keeps one process-wide manager that ties channel adapters for ads, payment, sharing, image
 * upload and stats to the current Activity, and exposes static entry points, mostly returning
 * Strings, that pass script calls to whichever adapters are set. init calls the subclass's initSdk
 * first and then creates the HTTP counter. setPay, setShare, setAD and setCount assign the
 * adapter's activity before calling its init or onPrepare. Most static entry points read adapters
 * through getInstance, so setInstance must have run first. Resume and pause reach stats and the
 * subclass hooks only after Util reports it is initialized; activity and permission results are
 * always passed to the picker, then to the subclass hooks.
 */
package com.cydatro.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cocos.lib.JsbBridge;
import com.cydatro.util.Counter;
import com.cydatro.util.DeviceIdHelper;
import com.cydatro.util.DeviceIdUtil;
import com.cydatro.util.SplashScreen;
import com.cydatro.util.Util;
import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONObject;

/**
 * 游戏逻辑管理器
 *
 */
public abstract class BaseManager {

    /** 静态单例 */
    public static BaseManager getInstance() { return instance; }
    /**
     * getInstance returns null until this runs, so every static method that calls getInstance
     * needs it first.
     */
    public static void setInstance(BaseManager instance) { BaseManager.instance = instance; }

    /** 单例实例 */
    private static BaseManager instance;

    /** 渠道广告实现 */
    public AdAdapter ftAD;

    /** 渠道支付实现 */
    public PayAdapter ftPay;

    /** 渠道分享实现 */
    public ShareBase ftShare;

    /** 选图上传服务 */
    public ImagePicker ftImagePicker;

    /** 统计上报实现 */
    public StatsAdapter ftCount;

    /**
     * Static so newPlayerCount can reach it without an instance; it stays null until init runs,
     * and newPlayerCount returns "0" until then.
     */
    public static Counter ftCountHttp;

    /** 当前 Activity */
    public Activity activity;

    /** 是否已开启 Bugly 错误统计 */
    public static boolean openBugly = false;

    public BaseManager(Activity activity) {
        Util.init(activity, this);
        this.activity = activity;
    }

    /**
     * initSdk runs before the counter is created. getBuild and getSourceId read
     * getInstance().activity, so setInstance must already point at a manager whose activity is
     * set.
     */
    public void init() {
        initSdk();
        ftCountHttp = new Counter(activity);
        ftCountHttp.setConfig(SdkApplication.gameId, getBuild(), getSourceId());
    }

    /**
     * 设置支付实现
     *
     * @param ftPay
     */
    public void setPay(PayAdapter ftPay){
        // Resets the static user IDs, so the first login through the new adapter sends user.get
        // without a user.switch.
        PayAdapter.clearUser();

        this.ftPay = ftPay;
        // Assigned before init, so init and the handler callbacks can use activity.
        this.ftPay.activity = activity;
        this.ftPay.init();
    }

    /**
     * 设置分享实现
     *
     * @param ftShare
     */
    public void setShare(ShareBase ftShare) {
        this.ftShare = ftShare;
        this.ftShare.activity = activity;
        this.ftShare.onPrepare();
    }

    public void setAD(AdAdapter ftAD) {
        this.ftAD = ftAD;

        this.ftAD.activity = activity;
        this.ftAD.init();
    }

    public void setCount(StatsAdapter ftCount) {
        this.ftCount = ftCount;
        this.ftCount.activity = activity;
        // Set before init: the FT_SOURCEID manifest value, or "100" when the metadata cannot be
        // read.
        this.ftCount.sourceId = getSourceId();
        this.ftCount.init();
    }

    /** 设置图片上传服务 */
    public void setUploadImage(ImagePicker ftImagePicker) {
        this.ftImagePicker = ftImagePicker;
        // Unlike the other setters there is no init step; setActivity stores the activity in a
        // static field that the picker's dialogs and result handling use.
        this.ftImagePicker.setActivity(activity);
    }

    /** 初始化渠道 SDK */
    public abstract void initSdk();

    public abstract void finish();

    public void onResume() {
        // Until Util is initialized, neither stats nor the subclass resume hook runs.
        if (Util.initialized) {
            if (ftCount != null) {
                ftCount.resumeStats();
            }
            resume();
        }
    }

    public void onPause() {
        if (Util.initialized) {
            if (ftCount != null) {
                ftCount.pauseStats();
            }
            pause();
        }
    }

    public abstract void resume();

    public abstract void pause();

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result can go to the picker first, because handleActivityResult acts only on its
        // own pick code with RESULT_OK.
        if (ftImagePicker != null) {
            ftImagePicker.handleActivityResult(requestCode, resultCode, data);
        }
        activityResult(requestCode, resultCode, data);
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The picker reacts only to its storage request code; the subclass hook then gets the same
        // result.
        ImagePicker.handlePermissionResult(requestCode, permissions, grantResults);
        requestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public static String isExit()               		{ return "0";}
    public static String isLogin()              		{ return "0";}
    public static String isOpenForum()          		{ return "0"; }
    public static String isOpenVerified()       		{ return "0";}
    public static String isOpenInvite()         		{ return "0";}
    /**
     * The share and full-ad flags are "1" only while the matching adapter is set.
     */
    public static String isOpenShare()          		{ return getInstance().ftShare != null ? "1": "0"; }
    public static String isOpenAgreement()      		{ return "1";}
    public static String isOpenFullAd()         		{ return getInstance().ftAD != null ? "1": "0"; }
    public static String isCloseVerifiedPay()   		{ return "0";}
    public static String isCloseVerifiedTime()  		{ return "0"; }
    public static String isForceLogin()         		{ return "1";}
    public static String isOpenLogout()         		{ return "0";}
    public static String isLoginWX()            		{ return "0";}
    public static String isLoginQQ()            		{ return "0";}
    public static String isLoginAppleID()       		{ return "0";}
    public static String isLoginGooglePlay()    		{ return "0";}
    public static String isLoginFacebook()      		{ return "0";}
    public static String isLoginQQWX()          		{ return "0";}
    /**
     * Fallbacks with no adapter set: "-1" for verified info, "1" for ad state, "" for prices.
     */
    public static String getVerifiedInfo()      		{ PayAdapter ftPay = getInstance().ftPay; return ftPay != null ? ftPay.verifiedInfo : "-1";}
    public static String getFullAdState()       		{ AdAdapter ftAD = getInstance().ftAD; return ftAD != null ? ftAD.adState : "1";}
    public static String getProductPrices() 	 		{ PayAdapter ftPay = getInstance().ftPay; return ftPay != null ? ftPay.productPrices : "";}
    public static String getZone()              		{ return "0"; }
    public static String getSubChannel()        		{ return ""; }
    public static String getAreaCode()          		{ return "0"; }
    public static String recordEvent(String text)		{ return "";}
    public static String recordEventLogin(String text)	{ return ""; }
    public static String recordEventSingup(String text)	{ return ""; }
    public static String setUserId(String text) 		{ return ""; }

    public static String agreement() 					{ return Util.sendInitMessage(); }
    /**
     * Returns "0" with no pay adapter, or when any of the seven string keys is missing (getString
     * throws) or the adapter call throws; otherwise "1".
     */
    public static String uploadGameInfo(String data)    {
        boolean result = false;
        if (getInstance().ftPay != null){
            try {
                JSONObject jo=new JSONObject(data);
                getInstance().ftPay.uploadGameInfo(jo.getString("account"), jo.getString("uid"), jo.getString("sid"), jo.getString("nick"), jo.getString("level"), jo.getString("range"), jo.getString("rangeName"));
                result = true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return result ? "1" : "0";
    }

    /** 进入游戏后调用以关闭闪屏 */
    public static String enterGame() {
        SplashScreen.dismiss();
        return "1";
    }
    /**
     * Returns the adapter's startPay result, or "0" with no pay adapter.
     */
    public static String showPay(String data)      { return getInstance().ftPay!=null?getInstance().ftPay.startPay(data):"0"; }
    /**
     * exitGame and login only post a message to the pay adapter's handler, so their work runs
     * later on that handler's thread; the script gets null.
     */
    public static String exitGame()              { PayAdapter ftPay = getInstance().ftPay; if (ftPay!=null) ftPay.exitGame(); return null; }
    public static String login()                  { PayAdapter ftPay = getInstance().ftPay; if (ftPay!=null) ftPay.login(); return null; }
    public static String loginWX()                { PayAdapter ftPay = getInstance().ftPay; if (ftPay!=null) ftPay.loginWX(); return null; }
    public static String loginQQ()                { PayAdapter ftPay = getInstance().ftPay; if (ftPay!=null) ftPay.loginQQ(); return null; }
    public static String loginGooglePlay()        { PayAdapter ftPay = getInstance().ftPay; if (ftPay!=null) ftPay.loginGooglePlay(); return null; }
    public static String loginFacebook()          { PayAdapter ftPay = getInstance().ftPay; if (ftPay!=null) ftPay.loginFacebook(); return null; }
    public static String showVerified()           { PayAdapter ftPay = getInstance().ftPay; if (ftPay!=null) ftPay.showVerified();return "0"; }

    /**
     * The String from requestFullAd is dropped; the script always gets "nil".
     */
    public static String requestFull()              { AdAdapter ftAD = getInstance().ftAD; if (ftAD!=null) ftAD.requestFullAd(); return "nil"; }
    public static String showFull(String data)          {return getInstance().ftAD!=null?getInstance().ftAD.showFullAd(data):"0";}

    public static String showShare(String data)         {
        if (getInstance().ftShare!=null){
            // data holds two fields joined by the literal "#$#", and "$" is escaped because split
            // takes a regex. For example, "title|source#$#prefix" gives "title|source" and "prefix".
            String[] splits = data.split("#\\$#");
            getInstance().ftShare.share(splits[0],splits[1]);
        }
        return "0";
    }
    public static String showInvite(String data)         { ShareBase ftShare = getInstance().ftShare; if (ftShare!=null) ftShare.requestInvite(data); return null;}
    public static String navigateToMiniProgram(String data)     { ShareBase ftShare = getInstance().ftShare; if (ftShare!=null) ftShare.requestMiniProgram(data); return null;}
    public static String showForum()                    { ShareBase ftShare = getInstance().ftShare; if (ftShare!=null) ftShare.requestForum(); return "0";}
    public static String showQQGroup(String data)       { ShareBase ftShare = getInstance().ftShare; if (ftShare!=null) ftShare.setGroupAndOpen(data);return "0";}
    public static String showWXAccount()                { ShareBase ftShare = getInstance().ftShare; if (ftShare!=null) ftShare.launchWeChat(); return "0";}

    /**
     * Both open the store through Util with the same source ID.
     */
    public static String showMarket()   { return Util.openStore(BaseManager.getSourceId()); }
    public static String showComment()  { return Util.openStore(BaseManager.getSourceId()); }

    public static String getRt()         { return Util.isDeviceRooted() ? "1":"0"; }
    public static String setClipboardData(String data) {return Util.postToClipboard(data);}
    public static String getLanguage()   { return Util.getLanguageCode();}
    /**
     * Stays "1.0.0" if the package lookup throws.
     */
    public static String getVersion()    {
        String version = "1.0.0";
        try {
            PackageManager packageManager = getInstance().activity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getInstance().activity.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * The int versionCode as text, e.g. 1140 gives "1140"; "0" if the lookup throws.
     */
    public static String getBuild()      {
        int code = 0;
        try {
            PackageManager packageManager = getInstance().activity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getInstance().activity.getPackageName(), 0);
            code = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "" + code;
    }

    public static String getDevice()     {
        return DeviceIdUtil.getDeviceId(getInstance().activity);
    }

    public static String getSourceId() {
        // With no meta-data at all, metaData is null, the dereference throws and "100" is kept;
        // with meta-data that lacks the key, getInt gives 0 and "0" is returned.
        int sourceId = 100;
        try {
            PackageManager packageManager = getInstance().activity.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(getInstance().activity.getPackageName(), PackageManager.GET_META_DATA);
            sourceId = appInfo.metaData.getInt("FT_SOURCEID");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "" + sourceId;
    }

    public static String showBrowser(String url) {
        return Util.openUrl(url);
    }


    public static String showPhotoDialog(String data) {
        ImagePicker ftImagePicker = getInstance().ftImagePicker;

        // The script gets "1" whether or not a picker is set; progress is then polled through
        // getPhotoImageUrl.
        if (ftImagePicker != null) {
            // uploadUrl is read when the pick result comes back, so it must be
            // set before the picker opens.
            ImagePicker.uploadUrl = data;
            ftImagePicker.openPicker();
        }
        return "1";
    }

    public static String getPhotoImageUrl()   {
        ImagePicker ftImagePicker = getInstance().ftImagePicker;
        // With no picker the script gets "-1", the same as idle.
        if (ftImagePicker == null) return "-1";
        String result = ftImagePicker.uploadState;
        // The reset to "-1" hands each result over once; a poll during an upload also clears "2",
        // and the later callback overwrites it.
        ftImagePicker.uploadState = "-1";
        return result;
    }

    public static String getPhotoUploadError()    { ImagePicker ftImagePicker = getInstance().ftImagePicker; return ftImagePicker != null ? ftImagePicker.uploadError : ""; }

    /**
     * 初始化 Bugly 崩溃统计
     *
     * @param appid Bugly AppId
     */
    public static void initBugly(String appid) {
        // getSourceId gives the channel and getVersion the version; the user ID starts as "dev-"
        // plus the normalized device ID, and PayAdapter replaces it with "sid-" plus the session
        // once an order is created.
        CrashReport.initCrashReport(getInstance().activity, appid, false);
        CrashReport.setAppChannel(getInstance().activity, BaseManager.getSourceId());
        CrashReport.setAppVersion(getInstance().activity, BaseManager.getVersion());
        String deviceId = DeviceIdHelper.normalize(BaseManager.getDevice());
        CrashReport.setDeviceId(getInstance().activity, deviceId);
        CrashReport.setUserId(getInstance().activity, "dev-" + deviceId);
        // Set last; PayAdapter checks it before calling CrashReport.
        openBugly = true;
    }

    public static String newPlayerCount(String param) {
        String result = "0";
        if (ftCountHttp!=null){
             // Four or more fields send the first three to logEvent3, exactly three go to
             // logEvent2, and two get an empty third argument; e.g. "a,b,c" gives
             // logEvent2("a","b","c"). split drops trailing empty fields, so "a,b," takes the
             // two-field path.
             String[] params = param.split(",");
            if (params.length>3){
                ftCountHttp.logEvent3(params[0],params[1],params[2]);
            } else if (params.length>2){
                ftCountHttp.logEvent2(params[0],params[1],params[2]);
            } else {
                ftCountHttp.logEvent2(params[0],params[1],"");
            }

            result = "1";
        }
        return result;
    }

    /**
     * Pushes the URL to the script under the "deeplink" event.
     */
    public static void notifyDeepLink(String url) {
        JsbBridge.sendToScript("deeplink", url);
    }
}
