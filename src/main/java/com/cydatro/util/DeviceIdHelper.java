/*
 * Strips dashes and lower-cases with Locale.ROOT, so "AB-12" becomes "ab12" whatever the device
 * language; a null id throws NullPointerException.
 */
package com.cydatro.util;

import java.util.Locale;

/**
 * Gives the id from DeviceIdUtil one canonical form for crash reporting: lower case, without the
 * UUID's dashes.
 */
public class DeviceIdHelper {
    public static String normalize(String deviceId) {
        return deviceId.replace("-", "").toLowerCase(Locale.ROOT);
    }
}
