/*
 * Wraps an IabHelper billing session for a fixed array of SKUs, caching each SKU's title,
 * description and price along with the set of owned SKUs. The constructor first loads owned SKUs
 * from shared preferences, then starts billing setup; a successful setup triggers an inventory
 * query that fills the product map and records any purchases. purchaseProduct and the dialog's buy
 * buttons both go through the same purchase flow, whose result updates the owned set, saves it and
 * is reported to the listener. Product getters return null until the inventory query has
 * succeeded, and dispose ends the billing session.
 */
package fr.lanvitra.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class InAppHelper {
	
	private Context mContext;
	
	private String []mProductsSkus;
	/**
	 * Per-SKU detail maps keyed by the title, description and price constants; this stays null
	 * until the first successful inventory query.
	 */
	private Map<String,Map<String, String>> mProducts;
	/**
	 * Owned SKUs; this class only ever adds to the set, and each addition is written straight back
	 * to shared preferences.
	 */
	private Set<String> mBoughtProducts;
	
	private IabHelper mIabHelper;
	
	private InAppDialog mDialog = null;
	private final InAppHelperListener mPurchaseCallBack;
	/**
	 * SKU of the purchase currently in flight; the purchase-finished callback reads it and then
	 * clears it.
	 */
	private String mPurchaseSku = null;
	
	private static final String INAPPHELPER_SHAREDPREFERENCES_NAME = "InAppHelper";
	private static final String INAPPHELPER_SHAREDPREFERENCES_PRODUCTS = "Products";
	
	public static interface InAppHelperListener {
		public void onPurchaseFinished(boolean success, String sku, String title, String description, String price);
	}
	
	public static interface InAppDialogListener {
		public void onCanceled();
		public void onBuy(String sku);
	}
	
	public InAppHelper(Context context, String base64EncodedPublicKey, String [] productsSkus, final InAppHelperListener purchaseCallback) {
		mContext = context;
		mProductsSkus = productsSkus;
		mPurchaseCallBack = purchaseCallback;
		
		// Loaded before billing setup so isProductBought answers from the stored list even while
		// setup or the inventory query is still pending or has failed.
		loadBoughtProductsPreferences();
		
		// Create the helper, passing it our context and the public key to verify signatures with
        mIabHelper = new IabHelper(context, base64EncodedPublicKey);
        // Setup runs asynchronously; on failure only a log line is written, so mProducts stays
        // null and showInAppDialog and purchaseFirstProduct do nothing.
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e("InApp", "In-app Billing setup failed: " + result);
                } else {
                    // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d("InApp", "In-app Billing is set up OK");
                    updateProducts();
                }		
			}
        });        
	}
	
	/**
	 * Afterwards updateProducts sees the null helper and skips, but purchaseProduct uses the
	 * helper unchecked, so it must not be called after this.
	 */
	public void dispose() {
		if (mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }
	}
	
	// Queries product details and owned purchases for the configured SKUs
	private void updateProducts() {
		// Clears a leftover in-progress flag so the new query can start rather than be refused by
		// the helper.
		if (mIabHelper != null && mIabHelper.isAsyncInProgress()) mIabHelper.flagEndAsync();
		if (mIabHelper != null) {
			
			ArrayList<String> skusList = new ArrayList<String>();
			for (int i = 0; i < mProductsSkus.length; i++) skusList.add(mProductsSkus[i]);
			
			// Passing true asks for item details as well as owned purchases for the listed SKUs.
			mIabHelper.queryInventoryAsync(true, skusList, new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					Log.d("InApp", "Inventory returned: " + result);
					if (result.isSuccess()) {
						if (mProducts == null) mProducts = new HashMap<String,Map<String, String>>();
						// The map is rebuilt from scratch on each successful result; on failure
						// the previous contents are kept.
						if (mProducts.size() > 0) mProducts.clear();
						for (int i = 0; i < mProductsSkus.length; i++) {
							String skuString = mProductsSkus[i];
							SkuDetails skuDetails = inv.getSkuDetails(skuString);
							Map<String, String> map = new HashMap<String, String>();
					        // A SKU the store returned no details for still gets an empty map, so
					        // it still gets a dialog row, with no title, description or price.
					        if (skuDetails != null) {
					        	Log.d("INAPP", skuString);
					        	map.put(INAPPHELPER_KEYS_TITLE, skuDetails.getTitle());
								map.put(INAPPHELPER_KEYS_DESCRIPTION, skuDetails.getDescription());
								map.put(INAPPHELPER_KEYS_PRICE, skuDetails.getPrice());
					        }
					        mProducts.put(skuString, map);
					        Purchase purchase = inv.getPurchase(skuString);
					        // Purchases are only added here; a SKU absent from the inventory is
					        // not removed from the stored set.
					        if (purchase != null) addBoughtProduct(skuString);
						}
					}
				}
			});
		}
	}
		
	/**
	 * The context must be an Activity, because the purchase flow is launched from it; the last
	 * argument is built from the SKU, e.g. "gold" gives "inapppurchasegoldtoken".
	 */
	public void purchaseProduct(String sku) {
		if (mIabHelper.isAsyncInProgress()) mIabHelper.flagEndAsync();
		// Remembered so the callback can report the requested SKU even when the purchase failed
		// and no Purchase object is available.
		mPurchaseSku = sku;
		mIabHelper.launchPurchaseFlow((Activity) mContext, sku, 10001, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				// The Purchase object is read only when the result is a success.
				if (result.isSuccess()) addBoughtProduct(purchase.getSku());
				if (mPurchaseCallBack != null && mPurchaseSku != null) {
					String sku = mPurchaseSku;
					mPurchaseCallBack.onPurchaseFinished(result.isSuccess(), 
											sku, 
											getProductTitle(sku), 
											getProductDescription(sku), 
											getProductPrice(sku));
					// Cleared after reporting; a callback arriving with no pending SKU is not
					// passed on to the listener.
					mPurchaseSku = null;
				}
			}
		}, "inapppurchase"+sku+"token");
	}
	
	private void loadBoughtProductsPreferences() {
		if (mBoughtProducts == null) mBoughtProducts = new HashSet<String>();
		else mBoughtProducts.clear();
		
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(INAPPHELPER_SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
		// The set is stored as a JSON array string; a missing key means nothing is owned yet.
		String jString = sharedPrefs.getString(INAPPHELPER_SHAREDPREFERENCES_PRODUCTS, null);
		if (jString != null) {
			JSONArray j;
			try {
				j = new JSONArray(jString);
				// If parsing fails part way, entries read before the error stay in the set, and
				// the exception is only printed.
				for (int i = 0; i < j.length(); i++) mBoughtProducts.add(j.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void saveBoughtProductsPreferences() {
		JSONArray p = new JSONArray(mBoughtProducts);
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(INAPPHELPER_SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // An empty set removes the key, so the next load finds no key and starts with an empty
        // set.
        if (p.length() == 0) {
        	editor.remove(INAPPHELPER_SHAREDPREFERENCES_PRODUCTS);
        } else {
        	editor.putString(INAPPHELPER_SHAREDPREFERENCES_PRODUCTS, p.toString());
        }
        // commit writes synchronously, so during a purchase the owned set is saved before the
        // listener is called.
        editor.commit();
	}
	
	private void addBoughtProduct(String sku) {
		mBoughtProducts.add(sku);
		saveBoughtProductsPreferences();
	}
	
	public boolean isProductBought(String sku) {
		// Answers from the persisted set, not from a fresh inventory query.
		return mBoughtProducts.contains(sku);
	}
		
	protected static final String INAPPHELPER_KEYS_TITLE = "title";
	protected static final String INAPPHELPER_KEYS_DESCRIPTION = "discription";
	protected static final String INAPPHELPER_KEYS_PRICE = "price";
			
	/**
	 * Returns null when the SKU is null, the inventory hasn't loaded, the SKU is unknown, or the
	 * store gave no details for it.
	 */
	private String getProductDetail(String sku, String detailKey) {
		String s = null;
		if (sku != null && mProducts != null) {
			Map<String, String> map = mProducts.get(sku);
			if (map != null) s = map.get(detailKey);
		}
		return s;
	}
	
	public String getProductTitle(String sku) {
		return getProductDetail(sku, INAPPHELPER_KEYS_TITLE);
	}
	
	public String getProductDescription(String sku) {
		return getProductDetail(sku, INAPPHELPER_KEYS_DESCRIPTION);
	}
	
	public String getProductPrice(String sku) {
		return getProductDetail(sku, INAPPHELPER_KEYS_PRICE);
	}
	
	public void purchaseFirstProduct() {
		// The keys come from a HashMap, so which SKU counts as first does not follow the order of
		// the configured array.
		if (mProducts != null &&  mProducts.size() > 0) purchaseProduct((String)mProducts.keySet().toArray()[0]);
	}
	
	/**
	 * Title and cancel are string resource ids, and the message is a plain string, or null to
	 * leave it out; nothing happens until the inventory has loaded.
	 */
	public void showInAppDialog(int stringTitle, String stringMessageOrNull, int stringCancel) {
		if (mProducts != null &&  mProducts.size() > 0) {
			mDialog = new InAppDialog(mContext, mProducts, mBoughtProducts, stringTitle, stringMessageOrNull, stringCancel, new InAppDialogListener() {	
				@Override
				public void onCanceled() {
					// The dialog dismisses itself after calling this, so only the reference needs
					// clearing.
					mDialog = null;
				}
				
				@Override
				public void onBuy(String sku) {
					 // The dialog is dismissed and forgotten before the purchase flow starts on
					 // top of the activity.
					 mDialog.dismiss();
					 mDialog = null;
					 purchaseProduct(sku);
				}
			});
			mDialog.show();
		}
	}
	
	/**
	 * Builds a scrolling list with one row per product; each unowned product's row has a
	 * price-labelled buy button that reports its SKU through the listener.
	 */
	public class InAppDialog extends AlertDialog implements
	                android.content.DialogInterface.OnClickListener{
		
		private InAppDialogListener mCallback;

		public InAppDialog(Context context, Map<String,Map<String, String>> products, Set<String> boughtProducts, int stringTitle, String stringMessageOrNull, int stringCancel, InAppDialogListener callback) {		
			super(context);
			mCallback = callback;
			float scale = getContext().getResources().getDisplayMetrics().density;
			// Converts 10 dp to pixels, rounding to nearest: at density 2.0, 10 × 2 + 0.5 = 20.5
			// truncates to 20 px of padding.
			int offset = (int) (10.0f * scale + 0.5f);
			setTitle(context.getString(stringTitle));
			setButton(BUTTON_NEGATIVE, context.getString(stringCancel), this);
			//
			// WHOLE CONTENT
			//
			ScrollView scrollView = new ScrollView(context);
			scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
																	 LinearLayout.LayoutParams.FILL_PARENT));
			setView(scrollView);
			RelativeLayout wholeContentLayout = new RelativeLayout(context);
			wholeContentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
																			   RelativeLayout.LayoutParams.FILL_PARENT));
			wholeContentLayout.setPadding(offset, offset, offset, offset);
			scrollView.addView(wholeContentLayout);
			//
			// PRODUCTS
			//
			LinearLayout contentLayout = new LinearLayout(context);
			RelativeLayout.LayoutParams contentLayoutLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					 RelativeLayout.LayoutParams.WRAP_CONTENT);
			contentLayoutLP.addRule(RelativeLayout.CENTER_IN_PARENT);
			contentLayout.setLayoutParams(contentLayoutLP);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			wholeContentLayout.addView(contentLayout);
			//
			// MESSAGE
			//
			if (stringMessageOrNull != null) {
				TextView messageTextView = new TextView(context);
				LinearLayout.LayoutParams messageLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				messageTextView.setLayoutParams(messageLP);
				messageTextView.setText(stringMessageOrNull);
				contentLayout.addView(messageTextView);
			}
			// Rows follow the map's key order, the same order purchaseFirstProduct uses.
			Object [] productsKeys = products.keySet().toArray();
			for (int i = 0; i < productsKeys.length; i++) {
				Map<String, String> product = products.get(productsKeys[i]);
				// Owned products get no buy button, so they cannot be bought again from this
				// dialog.
				boolean bought = boughtProducts.contains(productsKeys[i]);
				String title = product.get(INAPPHELPER_KEYS_TITLE);
				String description = product.get(INAPPHELPER_KEYS_DESCRIPTION);
				String price = product.get(INAPPHELPER_KEYS_PRICE);
				// cell
			    RelativeLayout cellLayout = new RelativeLayout(context);
			    cellLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
			    														 LinearLayout.LayoutParams.WRAP_CONTENT));
			    contentLayout.addView(cellLayout);
			    // buy button
			    Button buyButton = null;
				if (!bought) {
					buyButton = new Button(context);
				    RelativeLayout.LayoutParams buyLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				    																	RelativeLayout.LayoutParams.WRAP_CONTENT);
				    buyLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				    buyLP.addRule(RelativeLayout.CENTER_VERTICAL);
				    buyButton.setLayoutParams(buyLP);
				    // Every button gets id 10 without a clash, because each row is its own
				    // RelativeLayout and the text block refers to the id only within its row.
				    buyButton.setId(10);
				    buyButton.setText(price);
				    // The SKU is carried on the tag so the shared click handler can report which
				    // row was tapped.
				    buyButton.setTag(productsKeys[i]);
				    buyButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mCallback != null) mCallback.onBuy((String) v.getTag());
						}
					});
				    cellLayout.addView(buyButton);
				}
			    // product info
			    LinearLayout textLayout = new LinearLayout(context);
			    RelativeLayout.LayoutParams textLayoutLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
	    																				   RelativeLayout.LayoutParams.WRAP_CONTENT);
			    textLayoutLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			    textLayoutLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			    // Keeps the text from running under the button; without a button, the text spans
			    // the full row.
			    if (buyButton != null) textLayoutLP.addRule(RelativeLayout.LEFT_OF, buyButton.getId());
			    textLayout.setLayoutParams(textLayoutLP);
			    textLayout.setOrientation(LinearLayout.VERTICAL);
			    cellLayout.addView(textLayout);
			    // product title
			    TextView titleTextView = new TextView(context);
				LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	                    																		   LinearLayout.LayoutParams.WRAP_CONTENT);
				titleTextView.setLayoutParams(titleLP);
				titleTextView.setText(title);
				titleTextView.setTypeface(null, Typeface.BOLD);
				textLayout.addView(titleTextView);
				// product detail
				TextView descTextView = new TextView(context);
				LinearLayout.LayoutParams descLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	                    														 LinearLayout.LayoutParams.WRAP_CONTENT);
				descTextView.setLayoutParams(descLP);
				descTextView.setText(description);
				textLayout.addView(descTextView);
			}
		}
		
		/**
		 * Only the cancel button is wired to this listener, so other values of which are ignored.
		 */
		public void onClick(DialogInterface dialog, int which) {
	    	switch(which)
	    	{
	    	case BUTTON_NEGATIVE:
	    		if (mCallback != null) mCallback.onCanceled();
	    		dismiss();
	    		break;
	    	}
		}
	}
	
}
