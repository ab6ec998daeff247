/*
 * Checks the crypt package on its own: Curve25519 against fixed test vectors, and XXTEA for a
 * pinned cipher text, round trips and rejection. Hex converts between hex text and the int arrays
 * that Curve25519 takes and returns.
 */
package com.privilia.ads.sdk.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class CryptTest {

    /**
     * Takes and returns hex, so the vectors can be written as strings.
     */
    private static String x25519(String scalar, String u) {
        return Hex.bytesToHexString(new Curve25519().sharedKey(Hex.hexStringToBytes(scalar), Hex.hexStringToBytes(u)));
    }

    @Test
    public void x25519HoldsRfc7748Vectors() {
        // section 5.2
        assertEquals("c3da55379de9c6908e94ea4df28d084f32eccf03491c71f754b4075577a28552",
                x25519("a546e36bf0527c9d3b16154b82465edd62144c0ac1fc5a18506a2244ba449ac4",
                        "e6dcad28f1175b21a1e7bb964e9fa36807245db1ba4e327d319666a86bdd3fcc"));
        // section 6.1: both sides' public keys and their shared secret
        Curve25519 curve = new Curve25519();
        int[] alice = Hex.hexStringToBytes("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a");
        int[] bob = Hex.hexStringToBytes("5dab087e624a8a4b79e17f8b83800ee66f3bb1292618b6fd1c2f8b27ff88e0eb");
        // generateKeyPair derives the public key from the private bytes given, so these public
        // keys are fixed.
        int[] alicePublic = curve.generateKeyPair(alice).getPublicKey();
        int[] bobPublic = curve.generateKeyPair(bob).getPublicKey();
        assertEquals("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a", Hex.bytesToHexString(alicePublic));
        assertEquals("de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f", Hex.bytesToHexString(bobPublic));
        String shared = "4a5d9d5ba4ce2de1728e3bf480350f25e07e21c947d19e3376f09b3c1e161742";
        // Both directions must give the same secret. This is what lets AdServer and the SDK agree
        // on a key from each other's public key.
        assertEquals(shared, Hex.bytesToHexString(curve.sharedKey(alice, bobPublic)));
        assertEquals(shared, Hex.bytesToHexString(curve.sharedKey(bob, alicePublic)));
    }

    @Test
    public void xxteaMatchesTheLengthPrefixedFormatAndRoundTrips() {
        byte[] key = "1234567890".getBytes(StandardCharsets.UTF_8);
        byte[] plain = "Hello World! 你好，中国🇨🇳！".getBytes(StandardCharsets.UTF_8);
        byte[] cipher = XXTEA.encrypt(plain, key);
        // Pinning the exact output shows that encryption is deterministic for a given key and
        // input, with nothing random mixed in.
        assertEquals("D4t0rVXUDl3bnWdERhqJmFIanfn/6zAxAY9jD6n9MSMQNoD8TOS4rHHcGuE=", Base64.getEncoder().encodeToString(cipher));
        assertArrayEquals(plain, XXTEA.decrypt(cipher, key));

        // a 32-byte key uses its first 16 bytes, as CryptHandler passes the shared secret
        byte[] secret = new byte[32];
        Arrays.fill(secret, 16, 32, (byte) 7);
        // Lengths 1 to 9 cross the 4-byte word boundaries XXTEA works in. Decrypting with only the
        // first 16 bytes must succeed: if the other 16 were used, the keys would differ and
        // decrypt would give null, as the next test shows.
        for (int length = 1; length <= 9; length++) {
            byte[] data = Arrays.copyOf(plain, length);
            assertArrayEquals(data, XXTEA.decrypt(XXTEA.encrypt(data, secret), Arrays.copyOf(secret, 16)));
        }
        assertEquals(0, XXTEA.encrypt(new byte[0], key).length);
    }

    @Test
    public void xxteaRefusesCipherTextThatDoesNotCheckOut() {
        byte[] cipher = XXTEA.encrypt("{\"level\":\"DEBUG\"}".getBytes(StandardCharsets.UTF_8), "right key".getBytes(StandardCharsets.UTF_8));
        // Both a wrong key and a cipher text four bytes short give null instead of garbage bytes.
        // AdServer turns that null into a 400 reply.
        assertNull(XXTEA.decrypt(cipher, "wrong key".getBytes(StandardCharsets.UTF_8)));
        assertNull(XXTEA.decrypt(Arrays.copyOf(cipher, cipher.length - 4), "right key".getBytes(StandardCharsets.UTF_8)));
    }
}
