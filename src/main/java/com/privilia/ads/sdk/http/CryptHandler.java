/*
 * Encrypts each outgoing request body and decrypts each response body with XXTEA, keyed by a
 * Curve25519 secret shared between a fresh local key pair and the server's public key, and sends
 * the local public key in a header.
 */
package com.privilia.ads.sdk.http;

import com.privilia.ads.sdk.crypt.Curve25519;
import com.privilia.ads.sdk.crypt.Hex;
import com.privilia.ads.sdk.crypt.XXTEA;

import java.io.IOException;
import java.util.HashMap;

public final class CryptHandler implements HttpHandler {
    /**
     * Read once when the class loads, and a system property can replace the built-in value.
     */
    private static final int[] publicKey = Hex
            .hexStringToBytes(System.getProperty("privilia.server.key", "d4756a6d0833a9e23ff5104234feb164da3915bc891b900a733e265c72878242"));
    private String pubKey;
    private byte[] secretKey;

    /**
     * Every instance makes its own random key pair, so each handler has a distinct public key and
     * secret.
     */
    public CryptHandler() {
        secretKey = new byte[32];
        Curve25519 curve25519 = new Curve25519();
        Curve25519.Keys key = curve25519.generateKeyPair(curve25519
                .randomBytes(32));
        pubKey = Hex.bytesToHexString(key.getPublicKey());

        // shared secret from our private key and the server's public key
        int[] secKey = curve25519.sharedKey(key.getPrivateKey(), publicKey);
        // The cast keeps only the low byte of each of the 32 int values.
        for (int i = 0; i < 32; i++) {
            secretKey[i] = (byte) secKey[i];
        }
    }

    @Override
    public HttpResponse handle(HttpRequest request, NextHttpHandler next) throws IOException {
        if(request.getHeaders()==null){
            request.setHeaders(new HashMap<String,String>(){{put("XY-Public-Key", pubKey);}});
        }else{
            // The caller's own header map is changed in place.
            request.getHeaders().put("XY-Public-Key", pubKey);
        }

        if(request.getData()!=null){
            request.setData(XXTEA.encrypt(request.getData(),secretKey));
        }

        HttpResponse response = next.handle(request);

        // Any response that has a body is decrypted, whatever its status code.
        if(response.getData()!=null){
            response.setData(XXTEA.decrypt(response.getData(),secretKey));
        }

        return response;
    }
}
