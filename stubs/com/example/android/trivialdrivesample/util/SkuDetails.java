/*
 * Stand-in for the store's in-app billing helper, which can't be had here: what the store tells of
 * one product.
 */
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    SkuDetails(String title, String description, String price) {
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }
}
