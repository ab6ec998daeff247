package com.privilia.ads.sdk.crypt;

/**
 * Bytes are held as ints from 0 to 255, as Curve25519 takes them.
 */
public final class Hex {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static int[] hexStringToBytes(String hex) {
        int[] bytes = new int[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHexString(int[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (int b : bytes) {
            hex.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
        }
        return hex.toString();
    }
}
