package com.lanveria.customer.service.utils;

import android.content.Context;

import java.security.MessageDigest;

/**
 * Key hashing for cached values, and the network check the chat list uses.
 */
public class CryptoUtils {

    /**
     * MD5 of the text as 32 lowercase hex digits, e.g. a preferences key for an avatar path.
     */
    public static String md5Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder builder = new StringBuilder();
            for (byte b : digest.digest(text.getBytes("UTF-8"))) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return text;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isOnline(context);
    }
}
