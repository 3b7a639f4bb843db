/*
 * Stand-in for the store's in-app billing helper, which can't be had here: a paid product.
 */
package com.example.android.trivialdrivesample.util;

public class Purchase {
    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
