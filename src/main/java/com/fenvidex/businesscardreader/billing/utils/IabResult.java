package com.fenvidex.businesscardreader.billing.utils;

// SKELETON
public class IabResult {
    public boolean isSuccess() { return false; }
    public boolean isFailure() { return true; }
}
