/*
 * Bridges the game's payment adapter to UCGameSdk. init registers one event receiver and
 * initializes the SDK, and a successful init leads straight into login. After login, OpenIdFetcher
 * posts the SDK session id to the passport server, and the reply becomes the static accountId
 * reported through onUserLogin. A payment starts in onOrderCreated, which builds the pay
 * parameters and has SignFetcher get a signature from the server; it then reaches UCGameSdk.pay
 * through payHandler. The flags initializing, loggingIn, paying and paidConfirmed are shared
 * across these callbacks and threads, and they block duplicate logins and decide which pay outcome
 * is reported.
 */
package com.cydatro.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class PaySdkAdapter extends PayAdapter {
    /**
     * Static, so it outlives any one adapter instance. It is set only from the passport server's
     * reply in OpenIdFetcher, and it must be longer than one character before a payment can start.
     */
    private static String accountId;
    /**
     * initParams is rebuilt by every initSdk call and reused for every login. payParams is rebuilt
     * for each order and gets its sign entry from SignFetcher before pay is called.
     */
    private SDKParams initParams, payParams;
    protected String extraId;
    /**
     * initializing is set from just before initSdk calls the SDK until an init callback arrives,
     * and loggingIn from a login call until a login callback arrives. onLogin returns early while
     * either one is set.
     */
    private boolean initializing, loggingIn;
    protected int gameId;
    private String logTag = "sdkadapter";
    /**
     * paying is set by onOrderCreated and cleared by the first pay result callback. paidConfirmed
     * tells the page-closed callback that a result with an order already arrived, so that callback
     * does not also report Cancel.
     */
    private boolean paying, paidConfirmed;
    AlertDialog.Builder dialogBuilder;

    @Override
    public void init() {
        // 注册监听函数
        UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);
        // The receiver is registered first, so it is already in place when the init callbacks that
        // start the first login arrive.
        initSdk();
        dialogBuilder = new AlertDialog.Builder(activity);
    }

    private SDKEventReceiver eventReceiver = new SDKEventReceiver() {
        // 监听支付成功
        @Subscribe(event = 7)
        private void onPayResult(OrderInfo orderInfo) {
            logOrderInfo(orderInfo);
            // Only the first result after onOrderCreated is acted on. A later result, arriving
            // when paying is already false, is only logged.
            if (paying) {
                paying = false;
                if (orderInfo != null) {
                    // Set before the dialog is shown, so a page-closed callback that arrives
                    // meanwhile does not report Cancel. The final outcome then comes from the
                    // user's button choice: success or Cancel.
                    paidConfirmed = true;
                    Log.i(logTag, orderInfo.getOrderAmount() + "," + orderInfo.getOrderId() + "," + orderInfo.getPayWay());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogBuilder.setTitle("提示");
                            dialogBuilder.setMessage("您是否已经完成支付？");
                            dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    notifyPaySuccess();
                                }
                            });
                            dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    notifyPayResult(PayResult.Cancel);
                                }
                            });
                            dialogBuilder.create().show();
                        }
                    });
                } else {
                    notifyPayResult(PayResult.Fail);
                }
            }
            Log.i(logTag, "pay succ");
        }

        // 监听支付页面关闭
        @Subscribe(event = 8)
        private void onPayClosed(OrderInfo orderInfo) {
            logOrderInfo(orderInfo);
            if (orderInfo != null) {
                String msg = orderInfo.getOrderAmount() + "," + orderInfo.getOrderId() + "," + orderInfo.getPayWay();
                Log.i(logTag, msg);
            }
            // Cancel is reported whenever no result with an order arrived for this payment,
            // including when the page closes with no result at all.
            if (!paidConfirmed) {
                notifyPayResult(PayResult.Cancel);
            }
            Log.i(logTag, "页面关闭");
        }

        //初始化成功的回调
        @Subscribe(event = 1)
        private void onInitSuccess() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(logTag, "init_success");
                    initializing = false;
                    onLogin();
                }
            });
        }

        @Subscribe(event = 2)
        private void onInitFail(String msg) {
            // Every failure clears initializing and calls initSdk again on the UI thread, so init
            // keeps being retried until a success callback arrives.
            initializing = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initSdk();
                }
            });
            Log.d(logTag, "init_fail" + msg);
        }

        //对应登录的回调
        @Subscribe(event = 4)
        private void onLoginSuccess(String sid) {
            loggingIn = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 获取用户Token, 上传服务器验证.
                    Log.d(logTag, "onLoginSucc");
                    // An empty session id is treated like a failed login. "1" is the value this
                    // class passes to onUserLogin for every login failure.
                    if (TextUtils.isEmpty(sid)) {
                        Log.d(logTag, "登录失败");
                        onUserLogin("1");
                    } else {
                        // The network exchange runs on its own thread because Android does not
                        // allow network access on the UI thread.
                        new OpenIdFetcher(sid).start();
                    }
                }
            });

        }

        //登录失败
        @Subscribe(event = 5)
        private void onLoginFail(String msg) {
            loggingIn = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 用户登录异常处理逻辑.
                    Log.d(logTag, "loginfail" + msg);
                    Toast.makeText(activity, "" + msg, Toast.LENGTH_LONG).show();
                    onUserLogin("1");
                }
            });
        }

        //退出成功的回调
        @Subscribe(event = 15)
        private void onExitSuccess(String msg) {
            Log.d(logTag, "ON_EXIT_SUCC");
            killApp();
        }

        @Subscribe(event = 16)
        private void onNoop(String msg) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        //切换账号时重新登录
        @Subscribe(event = 23)
        private void onSwitchAccount(String oid) {
            try {
                // Starts a new login with the same init parameters. Any exception from the SDK
                // call is dropped.
                UCGameSdk.defaultSdk().login(activity, initParams);
            } catch (Exception e) {
            }
            Log.d(logTag, "switch_account" + oid);
        }

        //登出操作的回调
        @Subscribe(event = 13)
        private void onLogoutSuccess(String msg) {
            Log.d(logTag, "onLogoutSucc" + msg);
        }
    };

    @Override
    public void onLogin() {
        // onLogin is called from onInitSuccess as well as by outside callers, so these guards keep
        // a login from starting during init or while another login is pending.
        if (initializing) return;
        if (loggingIn) return;
        Log.i(logTag, "toLogin:" + getCurrentUserId());
        // A user id of one character or less, such as the "1" failure value, counts as not logged
        // in. Otherwise sendUserInfo is called instead of a new SDK login.
        if (getCurrentUserId().length() <= 1) {
            try {
                // Set before the call so that a second onLogin during it is ignored. Each
                // exception path clears it so later onLogin calls are not blocked.
                loggingIn = true;
                UCGameSdk.defaultSdk().login(activity, initParams);
            } catch (AliLackActivityException e) {
                e.printStackTrace();
                Log.e(logTag, "tologin1");
                loggingIn = false;
            } catch (AliNotInitException e) {
                e.printStackTrace();
                loggingIn = false;
                Log.e(logTag, "tologin2");
            }
        } else {
            sendUserInfo();
        }
    }

    @Override
    public void onExit() {
        try {
            // On success the exit callback kills the app. If this call throws, the app is killed
            // here instead.
            UCGameSdk.defaultSdk().exit(activity, null);
        } catch (Exception e) {
            e.printStackTrace();
            killApp();
        }
    }

    @Override
    public void onOrderCreated() {
        // Both flags are reset for every order before any network work, so callbacks for this
        // payment are judged against fresh state.
        paidConfirmed = false;
        paying = true;
        // The length check rejects the "1" failure value as well as null or empty ids.
        if (!TextUtils.isEmpty(accountId) && accountId.length() > 1) {
            Map<String, String> reqParams = new HashMap<>();
            reqParams.put("callbackInfo", attachData);
            // The same entries go into payParams and, through buildSignString, into the text the
            // server signs. Both must therefore come from this one map.
            reqParams.put("notifyUrl", SdkApplication.passportHost + "/passport/notify/uc2.ashx");
            reqParams.put("amount", price);
            reqParams.put("cpOrderId", orderId);
            reqParams.put("accountId", accountId);
            reqParams.put("signType", "MD5");
            payParams = new SDKParams();
            Map<String, Object> reqObjects = new HashMap<>();
            reqObjects.putAll(reqParams);
            payParams.putAll(reqObjects);
            String signStr = buildSignString(reqParams);
            // Signing runs off the UI thread. SignFetcher either adds the sign entry and triggers
            // the pay call, or reports a failure.
            new SignFetcher(signStr).start();
        } else {
            notifyPayResult(PayResult.Fail);
            Log.e(logTag, "accountId 未获得");
        }
    }

    private void initSdk() {
        ParamInfo paramInfo = new ParamInfo();
        // gameId is read here on every init and every retry, so its value needs to be in place
        // before init runs.
        paramInfo.setGameId(gameId);
        paramInfo.setOrientation(UCOrientation.LANDSCAPE);
        initParams = new SDKParams();
        initParams.put("gameParams", paramInfo);
        initParams.put("game_had_request_permission", false);
        try {
            // Set before the SDK call so that onLogin stays blocked until an init callback clears
            // it.
            initializing = true;
            UCGameSdk.defaultSdk().initSdk(activity, initParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the intent's data URI string and falls back to the "data" string extra when that is
     * empty. A null intent gives null.
     */
    private String getIntentData(Intent intent) {
        if (intent == null) return null;
        String data = intent.getDataString();
        if (TextUtils.isEmpty(data)) {
            data = intent.getStringExtra("data");
        }
        return data;
    }

    /**
     * Every line, including the last, gets a trailing newline. On an IOException the text read so
     * far is returned. Closing the reader also closes the stream passed in.
     */
    public static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        String line;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(is))) {
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Finishes the activity, brings up the home screen and then kills the process, so nothing
     * after this call runs.
     */
    private void killApp() {
        activity.finish();
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(startMain);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void logOrderInfo(OrderInfo orderInfo) {
        if (orderInfo != null) {
            StringBuilder orderLog = new StringBuilder();
            // Pairs are appended with no separator, for example 'orderId':'o1''orderAmount':'6.00'
            // and so on.
            orderLog.append(String.format("'orderId':'%s'", orderInfo.getOrderId()));
            orderLog.append(String.format("'orderAmount':'%s'", orderInfo.getOrderAmount()));
            orderLog.append(String.format("'payWay':'%s'", orderInfo.getPayWay()));
            orderLog.append(String.format("'payWayName':'%s'", orderInfo.getPayWayName()));
            Log.i(logTag, "callback orderInfo = " + orderLog);
        }
    }

    /**
     * SignFetcher sends message 0 once payParams holds a sign. This moves the pay call from the
     * worker thread onto the looper of the thread that created the adapter. A pay call that throws
     * is reported as a failure.
     */
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        UCGameSdk.defaultSdk().pay(activity, payParams);
                    } catch (Exception e) {
                        notifyPayResult(PayResult.Fail);
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    public class OpenIdFetcher extends Thread {
        private String token;

        public OpenIdFetcher(String token) {
            this.token = token;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(SdkApplication.passportHost + "/passport/handler/uc_getopenid.ashx");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                // Exchanges the login session id for an account id. The response lines are joined
                // with their line breaks dropped, and the result becomes the shared static
                // accountId.
                os.write(("gid=" + SdkApplication.gameId + "&token=" + token).getBytes());
                os.flush();
                os.close();
                int code = conn.getResponseCode();
                Log.i(logTag, "收到服务端数据响应：" + code);

                if (code == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                    }
                    in.close();
                    // Any 200 response is accepted here, even "1". onOrderCreated later rejects
                    // ids of one character or less.
                    accountId = response.toString();
                    onUserLogin(accountId);
                    Log.i(logTag, "accountId:" + accountId);
                } else {
                    // Non-200 responses and exceptions both pass the "1" failure value to
                    // onUserLogin.
                    onUserLogin("1");
                }

            } catch (Exception e) {
                e.printStackTrace();
                onUserLogin("1");
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
    }

    public class SignFetcher extends Thread {
        private String text;

        public SignFetcher(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(SdkApplication.passportHost + "/passport/handler/uc_createsign.ashx");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(("gid=" + SdkApplication.gameId + "&text=" + text).getBytes());
                os.flush();
                os.close();
                int code = conn.getResponseCode();
                Log.i(logTag, "收到服务端数据响应：" + code);

                if (code == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                    }
                    in.close();
                    String sign = response.toString();
                    Log.i(logTag, "recv:" + sign);
                    // A body of exactly "1" is treated as failure, and anything else is taken as
                    // the signature.
                    if (sign.compareTo("1") != 0) {
                        payParams.put("sign", sign);
                        payHandler.sendEmptyMessage(0);
                    } else {
                        notifyPayResult(PayResult.Fail);
                    }
                } else {
                    notifyPayResult(PayResult.Fail);
                }

            } catch (Exception e) {
                e.printStackTrace();
                notifyPayResult(PayResult.Fail);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
    }

    @Override
    public void loginWX() {

    }

    /**
     * Keys are sorted by String.compareTo, which is case-sensitive. sign, signType and entries
     * with null values are left out, and each key=value is joined with no separator. Any & inside
     * a value is then removed. For example, accountId=a1, amount=6, cpOrderId=o1 and signType=MD5
     * give accountId=a1amount=6cpOrderId=o1.
     */
    private static String buildSignString(Map<String, String> requestParams) {
        // 第一步：把所有参数放入按参数名字母顺序排序的 Map
        Map<String, String> params = new TreeMap<>(requestParams);
        StringBuilder buff = new StringBuilder(1024);
        // 第二步：遍历排序后的参数拼装字符串
        for (Map.Entry<String, String> item : params.entrySet()) {
            // 需要验证签名的参数名排除sign和signType参数
            if (!"sign".equals(item.getKey()) &&
                    !"signType".equals(item.getKey()) && item
                    .getValue() != null) {
                buff.append(item.getKey()).append("=").append(item.getValue());
            }
        }
        // 签名参数字符串
        String signString = buff.toString();
        return signString.replaceAll("&", "");
    }
}
