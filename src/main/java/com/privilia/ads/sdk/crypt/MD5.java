package com.privilia.ads.sdk.crypt;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {

    /**
     * The lower-case hex MD5 of the string's UTF-8 bytes.
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
            int[] bytes = new int[digest.length];
            for (int i = 0; i < digest.length; i++) {
                bytes[i] = digest[i] & 0xff;
            }
            return Hex.bytesToHexString(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
