/*
 * Computes the MD5 digest of a string's UTF-8 bytes and renders it as 32 lower-case hex
 * characters.
 */
package com.lanveria.utils.encry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {
    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String hash(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff keeps each byte non-negative, so a byte of -1 prints as "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
