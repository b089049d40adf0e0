package com.fenvidex.businesscardreader.billing.utils;

/** A failed in-app billing call, with its result. */
public class IabException extends Exception {
    private final IabResult result;

    /**
     * response is a Play billing code or one of IabHelper's negative IABHELPER codes.
     */
    public IabException(int response, String message) {
        super(message);
        result = new IabResult(response, message);
    }

    public IabResult getResult() {
        return result;
    }
}
