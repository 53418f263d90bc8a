/*
 * Computes the lowercase hex MD5 of a string's bytes, using one MessageDigest and one
 * StringBuilder kept in static fields and reset at the start of each call.
 */
package com.cydatro.adapter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    private static MessageDigest digest = null;
    private static StringBuilder hexBuffer = new StringBuilder();
    private static final String TAG = "MD5Util";
    private Md5Util(){}

    static {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {

        }
    }

    public static String md5(String text) {
        digest.reset();
        digest.update(text.getBytes());
        byte[] bytes = digest.digest();

        hexBuffer.setLength(0);

        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            // Pads values below 16 so each byte gives exactly two characters, e.g. 0x05 becomes 05
            // rather than 5, keeping the result 32 characters long.
            if (value < 16) {
                hexBuffer.append('0');
            }
            hexBuffer.append(Integer.toHexString(value));
        }

        return hexBuffer.toString();
    }
}
