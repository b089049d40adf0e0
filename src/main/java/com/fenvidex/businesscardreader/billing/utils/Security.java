package com.fenvidex.businesscardreader.billing.utils;

import java.security.PublicKey;

// SKELETON
public class Security {
    public static PublicKey generatePublicKey(String encodedPublicKey) { return null; }
    public static boolean verify(PublicKey publicKey, String signedData, String signature) { return false; }
}
