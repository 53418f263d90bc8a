/*
 * Returns a device ID that is computed once and then cached in the "ftd.xml" preferences under
 * "d_id". On the first call, it joins build properties and ANDROID_ID into a seed and hashes it
 * into a name-based UUID. The same device therefore yields the same ID after the cache is cleared,
 * as long as those values are unchanged. If building the seed fails, a random UUID is stored
 * instead, and later calls keep returning it.
 */
package com.cydatro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public class DeviceIdUtil {

    private static final String PREFS_NAME = "ftd.xml";
    private static final String KEY_DEVICE_ID = "d_id";

    public static String getDeviceId(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String dId = sp.getString(KEY_DEVICE_ID, null);
        if (dId == null) {
            UUID uuid;
            try {
                // An exception anywhere in seeding or encoding falls back to a random UUID rather
                // than failing the call.
                uuid = UUID.nameUUIDFromBytes(buildDeviceSeed(ctx).getBytes("utf8"));
            } catch (Exception e) {
                Log.e("appdebug", "random:" + e.toString());
                uuid = UUID.randomUUID();
            }
            dId = uuid.toString();
            sp.edit().putString(KEY_DEVICE_ID, dId).commit();
        }
        Log.i("appdebug", "dId:" + dId);
        return dId;
    }

    private static String buildDeviceSeed(Context ctx) {
        final StringBuffer deviceSeedBuf = new StringBuffer();

        deviceSeedBuf.append(Build.BOARD);
        deviceSeedBuf.append(Build.BOOTLOADER);
        deviceSeedBuf.append(Build.BRAND);
        deviceSeedBuf.append(Build.CPU_ABI);
        deviceSeedBuf.append(Build.CPU_ABI2);
        deviceSeedBuf.append(Build.DEVICE);
        deviceSeedBuf.append(Build.HOST);
        deviceSeedBuf.append(Build.DISPLAY);
        // Values that are null, such as a missing radio version, are appended as the text "null",
        // so the seed stays stable on a given device.
        deviceSeedBuf.append(Build.getRadioVersion());
        deviceSeedBuf.append(Build.FINGERPRINT);
        deviceSeedBuf.append(Build.HARDWARE);
        deviceSeedBuf.append(Build.MANUFACTURER);
        deviceSeedBuf.append(Build.MODEL);
        deviceSeedBuf.append(Build.SERIAL);
        deviceSeedBuf.append(Build.PRODUCT);
        deviceSeedBuf.append(Build.TAGS);
        deviceSeedBuf.append(Build.TIME);
        deviceSeedBuf.append(Build.TYPE);
        deviceSeedBuf.append(Build.USER);

        try {
            // If reading ANDROID_ID fails, the seed is built from the build properties alone.
            deviceSeedBuf.append(Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            Log.e("appdebug", "android_id:" + e.toString());
        }

        return deviceSeedBuf.toString();

    }
}
