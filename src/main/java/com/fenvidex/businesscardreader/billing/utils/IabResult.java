package com.fenvidex.businesscardreader.billing.utils;

/** Outcome of an in-app billing call: Play's response code (0 = OK) or one of IabHelper's own. */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /**
     * Only the OK code counts as success; any other code, IabHelper's own included, is a failure.
     */
    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
