/*
 * Base for a channel's payment and login code: script calls parse order data or ask for login or
 * exit, and the work is posted to a Handler that calls the subclass's onOrderCreated, onLogin and
 * onExit. Static helpers report login and payment outcomes to the script through JsbBridge events.
 * Static user IDs remember the last logged-in user so a change of user can be reported.
 */
package com.cydatro.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.cocos.lib.JsbBridge;
import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONObject;

/**
 * 渠道支付适配
 *
 */
public abstract class PayAdapter {

    public String sessionId;

    public String serverHost;

    public String orderId;

    public String attachData;

    public String price;

    /** 商品价格 */
    public String productPrices = "";

    /** 角色实名检测结果 , 默认不检测 */
    public String verifiedInfo = "-1";

    /** 支付调用返回值 */
    public String payResult = "1";

    /** 当前 Activity */
    public Activity activity = null;

    protected String extraInfo;
    public String productName;
    public int productId;
    /**
     * Static and shared by all adapter instances; setPay clears both through clearUser.
     */
    private static String lastUserId = "";
    private static String currentUserId = "";
    public abstract String getChannel();

    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter, so the
     * subclass callbacks run there; message 0 creates an order, 1 exits, 2 logs in.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (BaseManager.openBugly) {
                    // sessionId was set by startPay just before message 0 was sent.
                    if (sessionId.length()>0){
                        CrashReport.setUserId(activity,"sid-" + sessionId);
                    }
                }
                onOrderCreated();
            } else if (msg.what == 1) {
                onExit();
            } else if (msg.what == 2) {
                onLogin();
            }
        }
    };

    public abstract void onOrderCreated();

    /** 初始化 */
    public abstract void init();

    public String startPay(String data) {
        // Parsing stops at the first missing key; then no order is created and "0" is returned.
        // Otherwise payResult is returned before onOrderCreated runs.
        try {
            JSONObject jo=new JSONObject(data);
            //支付
            orderId=jo.getString("order");
            sessionId=jo.getString("sid");
            serverHost=jo.getString("host");
            attachData=jo.getString("attach");
            price=jo.getString("price");
            productName=jo.getString("name");
            // getInt also accepts a numeric string, so "7" gives 7. Fields parsed before a failing
            // key keep their new values.
            productId=jo.getInt("pid");
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }

        handler.sendEmptyMessage(0);

        // "1" unless a subclass changes payResult.
        return payResult;
    }

    public abstract void onLogin();

    public void uploadGameInfo(String account, String uid,String sid,String nick,String level, String range, String rangeName){

    }

    public void login(){
        handler.sendEmptyMessage(2);
    }

    /** 退出游戏 */
    public abstract void onExit();

    public void exitGame(){
        handler.sendEmptyMessage(1);
    }

    /**
     * 微信登录与[login]一致
     */
    public void loginWX (){

    }

    /**
     * QQ登录与[login]一致
     */
    public void loginQQ (){

    }

    /**
     * 使用Google Play登录与[login]一致
     */
    public void loginGooglePlay(){

    }

    /**
     * Facebook登录与[login]一致
     */
    public void loginFacebook(){

    }

    /**
     * 显示实名认证
     */
    public void showVerified(){

    }

    public static String getCurrentUserId(){
        return currentUserId;
    }

    public static void onUserLogin(String uid){
        JsbBridge.sendToScript("user.get", uid);
        // A switch is reported only when a previous ID longer than one character exists and
        // differs; e.g. "" then "42" sends only user.get, while "42" then "57" also sends
        // user.switch.
        if (lastUserId != null && lastUserId.length() > 1 && lastUserId.compareTo(uid) != 0) {
            JsbBridge.sendToScript("user.switch", "1");
        }
        currentUserId = uid;
        lastUserId = uid;
    }

    public static void sendUserInfo(){
        JsbBridge.sendToScript("user.get", currentUserId);
    }

    public static void notifyPaySuccess() {
        JsbBridge.sendToScript("pay.end", "1");
    }

    /**
     * Cancel maps to "-2", Recover to "-3" and Fail to "-1", then a comma and the order ID; e.g.
     * Cancel with "A1" sends "-2,A1", and the overload without an ID sends "-2,".
     */
    public static void notifyPayResult(PayResult result, String orderId) {
        JsbBridge.sendToScript("pay.end",
                (result == PayResult.Cancel ? "-2" : (result == PayResult.Recover ? "-3" : "-1"))
                + "," + orderId);
    }

    public static void notifyPayResult(PayResult result) {
        notifyPayResult(result, "");
    }

    public static void notifyPayPending() {
        JsbBridge.sendToScript("pay.end", "2");
    }

    public static void clearUser(){
        lastUserId = "";
        currentUserId = "";
    }

    public enum PayResult {
        Fail,
        Cancel,
        Recover
    }
}
