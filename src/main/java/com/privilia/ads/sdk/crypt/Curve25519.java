package com.privilia.ads.sdk.crypt;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * X25519 as RFC 7748 defines it, on keys of 32 values from 0 to 255 (little-endian).
 */
public final class Curve25519 {
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger A24 = BigInteger.valueOf(121665);
    private static final int[] BASE_POINT = new int[32];

    static {
        BASE_POINT[0] = 9;
    }

    private final SecureRandom random = new SecureRandom();

    public static final class Keys {
        private final int[] publicKey;
        private final int[] privateKey;

        Keys(int[] publicKey, int[] privateKey) {
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }

        public int[] getPublicKey() {
            return publicKey;
        }

        public int[] getPrivateKey() {
            return privateKey;
        }
    }

    public int[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        int[] result = new int[n];
        for (int i = 0; i < n; i++) {
            result[i] = bytes[i] & 0xff;
        }
        return result;
    }

    /**
     * The seed is the private key; the public key is its product with the base point 9.
     */
    public Keys generateKeyPair(int[] seed) {
        int[] privateKey = seed.clone();
        return new Keys(sharedKey(privateKey, BASE_POINT), privateKey);
    }

    public int[] sharedKey(int[] privateKey, int[] publicKey) {
        int[] k = privateKey.clone();
        k[0] &= 248;
        k[31] &= 127;
        k[31] |= 64;
        int[] u = publicKey.clone();
        u[31] &= 127;
        return encode(ladder(decode(k), decode(u).mod(P)));
    }

    private static BigInteger decode(int[] bytes) {
        BigInteger n = BigInteger.ZERO;
        for (int i = bytes.length - 1; i >= 0; i--) {
            n = n.shiftLeft(8).or(BigInteger.valueOf(bytes[i] & 0xff));
        }
        return n;
    }

    private static int[] encode(BigInteger n) {
        int[] bytes = new int[32];
        for (int i = 0; i < 32; i++) {
            bytes[i] = n.shiftRight(8 * i).intValue() & 0xff;
        }
        return bytes;
    }

    /**
     * The Montgomery ladder of RFC 7748, section 5.
     */
    private static BigInteger ladder(BigInteger k, BigInteger u) {
        BigInteger x2 = BigInteger.ONE, z2 = BigInteger.ZERO, x3 = u, z3 = BigInteger.ONE, t;
        boolean swap = false;
        for (int i = 254; i >= 0; i--) {
            boolean bit = k.testBit(i);
            if (swap ^ bit) {
                t = x2; x2 = x3; x3 = t;
                t = z2; z2 = z3; z3 = t;
            }
            swap = bit;
            BigInteger a = x2.add(z2), aa = a.multiply(a).mod(P);
            BigInteger b = x2.subtract(z2), bb = b.multiply(b).mod(P);
            BigInteger e = aa.subtract(bb);
            BigInteger da = x3.subtract(z3).multiply(a).mod(P);
            BigInteger cb = x3.add(z3).multiply(b).mod(P);
            x3 = da.add(cb).pow(2).mod(P);
            z3 = u.multiply(da.subtract(cb).pow(2)).mod(P);
            x2 = aa.multiply(bb).mod(P);
            z2 = e.multiply(aa.add(A24.multiply(e))).mod(P);
        }
        if (swap) {
            x2 = x3;
            z2 = z3;
        }
        return x2.multiply(z2.modPow(P.subtract(BigInteger.valueOf(2)), P)).mod(P);
    }
}
