/*
 * Checks an RSA signature over a string using the public key held in BASE64_PUBLIC_KEY.
 * verifyValidSignature decodes that key into an X.509 public key and hands it to verify, which
 * checks a Base64 SHA1withRSA signature over the string's bytes.
 */
package com.lorlanor.posprinterdriver;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class SecurityUtils {

    private static final String TAG = "SecurityUtils";
    private static final String BASE64_PUBLIC_KEY = "TU_CLAVE_PUBLICA_AQUI";

    /**
     * Returns true only when the signature verifies; any failure to decode or build the key, or to
     * verify, is logged and gives false.
     */
    public static boolean verifyValidSignature(String dataToVerify, String base64Signature) {
        String publicKeyBase64 = BASE64_PUBLIC_KEY;

        try {
            PublicKey publicKey = generatePublicKey(publicKeyBase64);
            return verify(publicKey, dataToVerify, base64Signature);
        } catch (Exception e) {
            Log.e(TAG, "Error al verificar la firma: " + e.getMessage());
            return false;
        }
    }

    private static  PublicKey generatePublicKey(String base64Key) throws Exception {
        byte[] encodedKey = Base64.decode(base64Key, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
    }

    private static  boolean verify(PublicKey publicKey, String data, String base64Signature) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            // getBytes uses the platform default charset, so the signed bytes must match that
            // encoding for verification to succeed.
            signature.update(data.getBytes());
            return signature.verify(Base64.decode(base64Signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Error al verificar la firma: " + e.getMessage());
            return false;
        }
    }
}
