/*
 * Verifies a Play purchase signature. The Base64 X.509 public key is decoded into an RSA key, and
 * the signed data's UTF-8 bytes are checked against the Base64 signature with SHA1withRSA. Every
 * failure, from an empty input to bad Base64 or a bad key, returns false rather than throwing.
 */
package com.games.gp.sdks.pay.google;

import android.text.TextUtils;

import com.games.gp.sdks.utils.Logger;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Checks that purchase data was signed with the private half of the app's public key.
 */
public class Security {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Logger.e("verifyPurchase: missing key, data or signature");
            return false;
        }
        try {
            // The basic java.util.Base64 decoder rejects line breaks and characters outside its
            // alphabet; the exception it throws is caught below and gives false.
            byte[] keyBytes = Base64.getDecoder().decode(base64PublicKey);
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            // True only when the signature matches these exact bytes; any change to the data
            // string gives false.
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            Logger.e("verifyPurchase failed: " + e);
            return false;
        }
    }
}
