package com.fenvidex.businesscardreader.billing.utils;

import android.util.Base64;

import com.fenvidex.businesscardreader.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks Play's signature of a purchase (SHA1withRSA) with the app's public key. */
public class Security {
    private static final String LOG_TAG = "Security";

    /** The key from its base64 X.509 encoding; IllegalArgumentException when it is not one. */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // Bad base64 or a key that is not RSA in X.509 form ends in the catch below as
            // IllegalArgumentException.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid public key: " + e.getMessage());
        }
    }

    /** True only when signature (base64) is the key's valid signature of signedData. */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        // Any failure, such as a bad base64 signature, null data or a wrong key, is logged and
        // reported as not verified rather than thrown.
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // The data is checked as its UTF-8 bytes, so non-ASCII text verifies only under that
            // charset.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(LOG_TAG, "verify E: " + e.getMessage());
            return false;
        }
    }
}
