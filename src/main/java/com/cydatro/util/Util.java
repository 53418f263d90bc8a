/*
 * Static helpers tied to one Activity and one BaseManager, which init must supply before most
 * other calls. They cover byte I/O from bitmaps, HTTP and files; pending payment orders in the
 * "pay_order_info" preferences; opening stores and URLs; a root check; clipboard copies; and a
 * language code. Work that touches the manager or clipboard is posted to a static Handler on the
 * thread that loaded the class, so it runs there rather than on the caller's thread. Several
 * methods return fixed strings such as "0", "1" or "" rather than a status.
 */
package com.cydatro.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.cydatro.adapter.BaseManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

public class Util {
    private static final String LOG_TAG = "app.Util";
    private static final String PAY_ORDER_PREFS_NAME = "pay_order_info";
    private static BaseManager manager;
    private static Activity activity;
    /**
     * Runs on the thread that loads Util. Message 3 starts the manager once and message 100 copies
     * "text" to the clipboard.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3) {
                initialized = true;
                manager.init();
                manager.onResume();
            } else if (msg.what == 100) {
                String text = msg.getData().getString("text");
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
            }
        }
    };

    /**
     * Resets initialized, so the next sendInitMessage starts the newly given manager.
     */
    public static void init(Activity context, BaseManager mgr) {
        activity = context;
        manager = mgr;
        initialized = false;
    }

    /**
     * Returns null for a null or recycled bitmap. The quality of 100 has no effect on lossless
     * PNG. With recycle true, the bitmap is freed after compressing, so the caller must not use it
     * afterwards.
     */
    public static byte[] bitmapToPng(Bitmap bitmap, boolean recycle) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        if (recycle) {
            bitmap.recycle();
        }
        byte[] bitmapData = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bitmapData;
    }

    /**
     * A bad URL, an I/O error or any status other than 200 leaves the stream null. readStream then
     * catches the resulting exception and returns null, so callers get null rather than an
     * exception.
     */
    public static byte[] downloadBytes(String spec) {
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(spec);
            conn = (HttpURLConnection)url.openConnection();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            return readStream(is);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads one byte per call until end of stream and leaves the stream open. Returns null on any
     * error, including a null stream.
     */
    public static byte[] readStream(InputStream is) {
        ByteArrayOutputStream bout;
        try {
            bout = new ByteArrayOutputStream();
            while (true) {
                int value = is.read();
                if (value == -1) {
                    break;
                }
                bout.write(value);
            }
            byte[] bytes = bout.toByteArray();
            bout.close();
            return bytes;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * A len of -1 means the whole file length, which only passes the range check with offset 0.
     * For a 100-byte file, offset 10 with len 20 reads bytes 10 to 29, while offset 10 with len -1
     * gives 10 + 100 > 100 and returns null.
     */
    public static byte[] readFromFile(String filepath, int offset, int len) {
        if (filepath == null)
            return null;

        byte[] ret = null;

        File file = new File(filepath);
        if (!file.exists())	{
            Log.i(LOG_TAG, "readFromFile: file not found");
            return null;
        }

        if (len == -1) {
            len = (int) file.length();
        }

        Log.d(LOG_TAG, "readFromFile : offset = " + offset + " len = " + len + " offset + len = " + (offset + len));

        if (offset < 0) {
            Log.e(LOG_TAG, "readFromFile invalid offset:" + offset);
            return null;
        }
        if (len <= 0) {
            Log.e(LOG_TAG, "readFromFile invalid len:" + len);
            return null;
        }
        if (offset + len > (int) file.length()) {
            Log.e(LOG_TAG, "readFromFile invalid file len:" + file.length());
            return null;
        }

        try {
            RandomAccessFile rf = new RandomAccessFile(filepath, "r");
            ret = new byte[len];
            rf.seek(offset);
            rf.readFully(ret);
            rf.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "readFromFile : errMsg = " + e.getMessage());
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * Returns the first entry in the map's iteration order as
     * "orderId,paymentType,productId,price", or "" if none are stored. When several orders are
     * stored, which one comes first is unspecified. The cast holds because savePayOrder stores
     * only strings here.
     */
    public static String getPendingOrder() {
        SharedPreferences prefs = activity.getSharedPreferences(PAY_ORDER_PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, String> allOrders = (Map<String, String>)prefs.getAll();

        String orderString = "";
        for (Map.Entry<String, String> entry : allOrders.entrySet()) {
            String orderId = entry.getKey();
            String productAndPrice = entry.getValue();
            orderString = orderId + "," + productAndPrice;
            break;
        }

        return orderString;
    }

    /**
     * The order ID is the key, so saving the same ID again replaces its value. The value is
     * comma-joined in the form getPendingOrder returns.
     */
    public static String savePayOrder(String order, String paymentType, String productId, String price) {
        SharedPreferences prefs = activity.getSharedPreferences(PAY_ORDER_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(order, paymentType + "," + productId + "," + price).commit();
        return "";
    }

    public static String removePayOrder(String order) {
        SharedPreferences prefs = activity.getSharedPreferences(PAY_ORDER_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(order).commit();
        return "";
    }

    public static String openStore(String storeCode) {
        String packageName = activity.getPackageName();

        if (storeCode.equals("131")) {
            Uri uri = Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + packageName);
            Intent intent = new Intent();
            intent.setClassName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main");
            intent.setData(uri);
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Uri uri = Uri.parse("market://details?id="+packageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivityForResult(intent, 1);
            } catch (Exception e) {
                Toast.makeText(activity, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

        return "0";
    }

    /**
     * There is no catch here, so if no app can view the URI, startActivity throws to the caller.
     */
    public static String openUrl(String urlString) {
        Uri uri = Uri.parse(urlString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
        return "1";
    }

    /**
     * Reports root only if su exists at one of two paths and its listing shows an owner execute or
     * setuid bit.
     */
    public static boolean isDeviceRooted() {
        File suBin1 = new File("/system/bin/su");
        if (suBin1.exists() && checkSuPermission("/system/bin/su")) {
            return true;
        }

        File suBin2 = new File("/system/xbin/su");
        if (suBin2.exists() && checkSuPermission("/system/xbin/su")) {
            return true;
        }

        return false;
    }

    private static boolean checkSuPermission(String path) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("ls -l " + path);

            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String str = in.readLine();
            // In "ls -l" output such as "-rwsr-xr-x", index 3 is the owner execute position, where
            // 's' or 'x' counts. Only the first output line is read.
            if (str != null && str.length() >= 4) {
                char flag = str.charAt(3);
                if (flag == 's' || flag == 'x') {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (p != null) {
                p.destroy();
            }
        }

        return false;
    }

    /**
     * Returns "0" at once; the copy happens later on the handler's thread, using the Activity
     * given to init.
     */
    public static String postToClipboard(String text) {
        Message msg = new Message();
        msg.what = 100;
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        msg.setData(bundle);
        handler.sendMessage(msg);
        return "0";
    }

    public static String getLanguageCode() {
        // Matches the locale's language and country, such as "en_us": "cn" gives "zh", "en" gives
        // "en", "jp" or "ja" gives "ja", and others such as "zh_tw" fall through to "tr".
        Locale locale = activity.getResources().getConfiguration().locale;
        String language = (locale.getLanguage() + "_" + locale.getCountry()).toLowerCase();
        // The checks run in this order, so a string containing both "en" and "cn", such as
        // "en_cn", gives "zh".
        if (language.indexOf("cn") >= 0) {
            return "zh";
        } else if (language.indexOf("en") >= 0) {
            return "en";
        } else if ((language.indexOf("jp") >= 0) || (language.indexOf("ja") >= 0)) {
            return "ja";
        }
        return "tr";
    }

    /**
     * Set only when message 3 runs on the handler thread, not when it is posted. Two
     * sendInitMessage calls before it runs therefore post it twice, and the manager's init and
     * onResume run twice.
     */
    public static boolean initialized = false;
    public static String sendInitMessage() {
        if (!initialized) {
            handler.sendEmptyMessage(3);
        }
        return "0";
    }
}
