/*
 * Bridges the native game to the in-app store. onCreate keeps this activity in a static field and
 * builds the helper from the key and SKU list in resources, so the static methods, which native
 * code calls, must only run after onCreate. showInAppDialog moves to the UI thread before building
 * the dialog, while isProductBought answers on the calling thread. Purchase outcomes come back
 * through onPurchaseFinished as a toast.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import fr.lanvitra.helper.InAppHelper;
import fr.lanvitra.myblackboard.R;

/**
 * The main activity. The game's native code reaches the store through its static methods, the
 * Java side of the JNI bridge.
 */
public class AppActivity extends Activity implements InAppHelper.InAppHelperListener {
    private static AppActivity sAppActivity;
    InAppHelper mInAppHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set before the helper is built so the static entry points find the newest
        // instance; a later onCreate replaces it.
        sAppActivity = this;
        mInAppHelper = new InAppHelper(this, getString(R.string.inapp_key),
                getResources().getStringArray(R.array.inapp_skus), this);
    }

    @Override
    protected void onDestroy() {
        // Disposing the helper drops store answers that are still queued, so none of them reaches
        // this destroyed activity.
        mInAppHelper.dispose();
        super.onDestroy();
    }

    public static void showInAppDialog() {
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sAppActivity.mInAppHelper.showInAppDialog(R.string.inapp_title,
                        sAppActivity.getString(R.string.inapp_message), R.string.inapp_cancel);
            }
        });
    }

    public static boolean isProductBought(String sku) {
        return sAppActivity.mInAppHelper.isProductBought(sku);
    }

    @Override
    public void onPurchaseFinished(boolean success, String sku, String title, String description, String price) {
        // The resource formats the product title into the message, giving for example "Coloured
        // chalks bought, thank you!" on success.
        Toast.makeText(this, getString(success ? R.string.inapp_bought : R.string.inapp_not_bought, title),
                Toast.LENGTH_LONG).show();
    }
}
