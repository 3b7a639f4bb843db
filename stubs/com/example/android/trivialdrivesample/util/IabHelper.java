/*
 * Stand-in for the store's in-app billing helper, which can't be had here. It sells the products
 * listed in products.properties beside it, answers on the main thread as the billing client does,
 * and keeps the SKUs it was paid for in its own preferences. It answers every purchase unpaid,
 * unless a test has called acceptNextPayment() first.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static final String STORE_PREFERENCES_NAME = "IabHelperStandInStore";
    private static final String STORE_PREFERENCES_PAID = "Paid";

    private static boolean sAcceptNextPayment = false;

    private final SharedPreferences mStore;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mAsyncInProgress = false;

    /**
     * Ignores the key, which the library's helper keeps to check purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
        mStore = context.getSharedPreferences(STORE_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** For tests only: the store is paid for the next purchase flow. */
    public static void acceptNextPayment() {
        sAcceptNextPayment = true;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Answers at once and binds no service, unlike the library, which answers once the billing
        // service connects.
        listener.onIabSetupFinished(new IabResult(true, "setup done"));
    }

    public void dispose() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        deliver(new Runnable() {
            @Override
            public void run() {
                Properties products = new Properties();
                InputStream in = IabHelper.class.getResourceAsStream("products.properties");
                try {
                    products.load(in);
                    in.close();
                } catch (IOException e) {
                    listener.onQueryInventoryFinished(new IabResult(false, "product list unreadable: " + e), null);
                    return;
                }
                Set<String> paid = paidSkus();
                Inventory inv = new Inventory();
                for (String sku : moreSkus) {
                    String title = products.getProperty(sku + ".title");
                    if (querySkuDetails && title != null) {
                        inv.mSkuMap.put(sku, new SkuDetails(title, products.getProperty(sku + ".description"),
                                products.getProperty(sku + ".price")));
                    }
                    if (paid.contains(sku)) inv.mPurchaseMap.put(sku, new Purchase(sku));
                }
                listener.onQueryInventoryFinished(new IabResult(true, "inventory of " + moreSkus), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        // Neither checks setup nor throws when another operation is in progress, as the library
        // does.
        final boolean paid = sAcceptNextPayment;
        sAcceptNextPayment = false;
        deliver(new Runnable() {
            @Override
            public void run() {
                if (!paid) {
                    listener.onIabPurchaseFinished(new IabResult(false, sku + " not paid"), null);
                    return;
                }
                Set<String> paidSkus = paidSkus();
                paidSkus.add(sku);
                mStore.edit().putStringSet(STORE_PREFERENCES_PAID, paidSkus).commit();
                listener.onIabPurchaseFinished(new IabResult(true, sku + " paid"), new Purchase(sku));
            }
        });
    }

    // A copy of the SKUs the store was paid for
    private Set<String> paidSkus() {
        return new HashSet<String>(mStore.getStringSet(STORE_PREFERENCES_PAID, new HashSet<String>()));
    }

    // Runs the answer later on the main thread; dispose() drops the answers not yet run
    private void deliver(final Runnable answer) {
        mAsyncInProgress = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                answer.run();
            }
        });
    }
}
