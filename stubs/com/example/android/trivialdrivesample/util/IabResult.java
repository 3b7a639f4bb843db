/*
 * Stand-in for the store's in-app billing helper, which can't be had here: the outcome of one
 * billing operation.
 */
package com.example.android.trivialdrivesample.util;

public class IabResult {
    private final boolean mSuccess;
    private final String mMessage;

    /**
     * Takes a flag, where the library takes a response code.
     */
    IabResult(boolean success, String message) {
        mSuccess = success;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    @Override
    public String toString() {
        return "IabResult: " + (mSuccess ? "success, " : "failure, ") + mMessage;
    }
}
