/*
 * Exercises AppActivity and its helper against IabHelper, whose inventory and purchase answers are
 * posted to the main looper. Each test idles the looper through storeAnswers exactly where the
 * store should reply, and asserts what is visible before and after. The bought set is seeded,
 * broken or cleared through the "InAppHelper" shared preferences to cover startup, malformed data
 * and recovery. rows() flattens the store dialog into "title | description | price-or-bought"
 * strings, which are compared against CHALKS and THEMES.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fr.lanvitra.helper.InAppHelper;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * These are the expected rows as rows() formats them, and they match the titles, descriptions
     * and prices asserted for each SKU below.
     */
    private static final String CHALKS = "Coloured chalks | Draw in red, blue, yellow and green. | 0,99 \u20ac";
    private static final String THEMES = "Board themes | Slate, green and white boards. | 1,99 \u20ac";

    /** Each product row of the store dialog: title | description | price button, or "bought". */
    static List<String> rows(AlertDialog dialog) {
        // Walks a fixed view tree: the custom panel holds a scroller, and the product list is the
        // first child of that scroller's first child. Any change to the dialog's layout breaks
        // these casts.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ViewGroup products = (ViewGroup) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < products.getChildCount(); i++) {
            // Only RelativeLayout children are product cells, so any other child is skipped.
            if (!(products.getChildAt(i) instanceof RelativeLayout)) continue;
            ViewGroup cell = (ViewGroup) products.getChildAt(i);
            // The text block is the cell's last child. Its first child is a Button only while the
            // product is not bought; otherwise the row ends with "bought".
            ViewGroup text = (ViewGroup) cell.getChildAt(cell.getChildCount() - 1);
            rows.add(((TextView) text.getChildAt(0)).getText() + " | " + ((TextView) text.getChildAt(1)).getText()
                    + " | " + (cell.getChildAt(0) instanceof Button ? ((Button) cell.getChildAt(0)).getText() : "bought"));
        }
        return rows;
    }

    private static void storeAnswers() {
        // Runs every task queued on the main looper. This is where IabHelper's inventory and
        // purchase answers wait, so product details and store-reported purchases stay unknown
        // until it runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences boughtPreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("InAppHelper", Context.MODE_PRIVATE);
    }

    private static AlertDialog openStore() {
        // The store dialog needs the inventory answer first, so the queued answers run before it
        // is opened.
        storeAnswers();
        AppActivity.showInAppDialog();
        // This gives the dialog shown most recently, or null if no dialog has been shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void storeAnswerGivesEachProductsDetails() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).create().get();
        // The inventory answer is still queued, so no title is known yet.
        assertNull(activity.mInAppHelper.getProductTitle("chalk_colors"));
        storeAnswers();
        assertEquals("Coloured chalks", activity.mInAppHelper.getProductTitle("chalk_colors"));
        assertEquals("Slate, green and white boards.", activity.mInAppHelper.getProductDescription("board_themes"));
        assertEquals("1,99 \u20ac", activity.mInAppHelper.getProductPrice("board_themes"));

        // A second helper with an empty key, one SKU missing from the product list, and no
        // listener.
        InAppHelper helper = new InAppHelper(activity, "", new String[] {"chalk_colors", "unknown"}, null);
        storeAnswers();
        assertNull(helper.getProductTitle("unknown"));
        assertNull(helper.getProductPrice("unknown"));
        helper.showInAppDialog(android.R.string.dialog_alert_title, null, android.R.string.cancel);
        List<String> rows = rows((AlertDialog) ShadowDialog.getLatestDialog());
        // The unknown SKU still gets a cell, with an empty title, an empty description and a price
        // button with no text, which gives " |  | ".
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList(CHALKS, " |  | ")));
    }

    @Test
    public void savedBoughtSetAnswersBeforeTheStore() {
        // Seeds the bought set in the form the helper reads: a JSON array of SKUs under
        // "Products".
        boughtPreferences().edit().putString("Products", "[\"board_themes\"]").commit();
        Robolectric.buildActivity(AppActivity.class).create();
        // The looper is not idled, so these answers come from the saved set alone, before the
        // store has replied.
        assertTrue(AppActivity.isProductBought("board_themes"));
        assertFalse(AppActivity.isProductBought("chalk_colors"));
    }

    @Test
    public void malformedSavedSetLeavesNothingBought() {
        // The closing bracket is missing. The test expects nothing to count as bought while the
        // product details still load.
        boughtPreferences().edit().putString("Products", "[\"board_themes\"").commit();
        // setup() drives the activity from creation through to resumed and visible.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        storeAnswers();
        assertFalse(AppActivity.isProductBought("board_themes"));
        assertEquals("Coloured chalks", activity.mInAppHelper.getProductTitle("chalk_colors"));
    }

    @Test
    public void dialogListsProductsWithPriceButtonsForThoseNotBoughtAndCancelCloses() {
        boughtPreferences().edit().putString("Products", "[\"board_themes\"]").commit();
        Robolectric.buildActivity(AppActivity.class).create();
        AppActivity.showInAppDialog();
        // The inventory answer has not run yet, so no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());

        AlertDialog dialog = openStore();
        assertTrue(dialog.isShowing());
        assertEquals("Store", shadowOf(dialog).getTitle().toString());
        List<String> rows = rows(dialog);
        // There is one row per product. board_themes shows "bought" instead of a price button
        // because of the seeded set.
        assertEquals(2, rows.size());
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList(CHALKS, "Board themes | Slate, green and white boards. | bought")));

        // The negative button is the cancel button, and the dismissal is checked after the looper
        // is idled.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        storeAnswers();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void buyingIsToldAndSavedOnlyWhenPaid() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        storeAnswers();
        AlertDialog dialog = openStore();
        // Product buttons are tagged with their SKU. Clicking one closes the dialog and starts a
        // purchase flow, which IabHelper answers unpaid because acceptNextPayment was not called.
        dialog.getWindow().getDecorView().findViewWithTag("chalk_colors").performClick();
        assertFalse(dialog.isShowing());
        storeAnswers();
        assertEquals("Coloured chalks was not bought.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppActivity.isProductBought("chalk_colors"));

        // Only the next launchPurchaseFlow is paid, because the flag is reset as that flow starts.
        IabHelper.acceptNextPayment();
        openStore().getWindow().getDecorView().findViewWithTag("chalk_colors").performClick();
        storeAnswers();
        assertEquals("Coloured chalks bought, thank you!", ShadowToast.getTextOfLatestToast());
        assertTrue(AppActivity.isProductBought("chalk_colors"));
        // After destruction, a new activity must still report the purchase from the saved set.
        controller.pause().stop().destroy();

        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(AppActivity.isProductBought("chalk_colors"));

        // With the saved set lost, the store's answer tells the purchase again
        boughtPreferences().edit().clear().commit();
        // IabHelper keeps paid SKUs in its own preferences, which the clear above leaves
        // untouched. So nothing is bought until the inventory answer runs, and then the purchase
        // is written back to "Products".
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).create().get();
        assertFalse(AppActivity.isProductBought("chalk_colors"));
        storeAnswers();
        assertTrue(AppActivity.isProductBought("chalk_colors"));
        assertTrue(boughtPreferences().getString("Products", "").contains("chalk_colors"));

        IabHelper.acceptNextPayment();
        // With chalk_colors already bought, the test expects this call to buy board_themes.
        activity.mInAppHelper.purchaseFirstProduct();
        storeAnswers();
        assertTrue(AppActivity.isProductBought("board_themes"));
    }

    @Test
    public void storeAnswerAfterDestroyChangesNothing() {
        // The activity is destroyed before the looper runs, so dispose() removes the queued
        // inventory answer and idling finds nothing to deliver.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create().destroy();
        storeAnswers();
        assertNull(controller.get().mInAppHelper.getProductTitle("chalk_colors"));
    }
}
