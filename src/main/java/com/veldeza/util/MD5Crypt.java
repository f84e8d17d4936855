/*
 * Hashes UTF-8 text with MD5 and writes the 16-byte digest as lowercase hex.
 */
package com.veldeza.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */

public class MD5Crypt {

    /**
     * UTF-8 文本的 MD5，32 位小写十六进制
     */
    public static String md5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // & 0xff maps each signed byte to 0..255, so every byte gives exactly two digits and
            // 16 bytes give 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
