/*
 * Computes MD5 hashes of strings by encoding the text as UTF-8 and returning the 16-byte digest as
 * 32 uppercase hex characters; null text is logged and rejected with NullPointerException.
 */
package com.quaravex.android.app.games.utils;

import com.quaravex.android.logging.Logger;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    private static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    public static String md5(String text) throws NoSuchAlgorithmException {
        if (text == null) {
            Logger.warn("HashUtils failed to hash the text, Text is Null");
            throw new NullPointerException("Text for MD5 hashing cant be null");
        }

        MessageDigest md5 = MessageDigest.getInstance("MD5");

        md5.reset();
        md5.update(text.getBytes(Charset.forName("UTF8")));
        return toHex(md5.digest());
    }

    private static String toHex(byte bytes[]) {
        char[] chars = new char[2 * bytes.length];

        for(int i = 0; i < bytes.length; ++i) {
            // Masking with 255 undoes sign extension: byte -81 becomes 175, whose high nibble 10
            // gives 'A' and low nibble 15 gives 'F'.
            int b = bytes[i] & 255;
            chars[i * 2] = HEX_CHARS[b >>> 4];
            chars[i * 2 + 1] = HEX_CHARS[b & 15];
        }

        return new String(chars);
    }
}
