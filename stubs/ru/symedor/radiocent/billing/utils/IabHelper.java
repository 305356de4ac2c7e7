// Stand-in for the store's in-app billing service (the app's side of it, IabHelper): there is no store here,
// so it answers "not paid": setup succeeds, the inventory holds the catalogue's details of the SKUs asked for
// and no purchase, and a purchase flow ends in a failure with no purchase. Only test code may set it to paid.
package ru.symedor.radiocent.billing.utils;

import android.app.Activity;
import android.content.Context;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

    private static final int RESULT_OK = 0;
    private static final int RESULT_NOT_PAID = 1;

    // the store's catalogue: SKU -> price in US dollars
    private static final Map<String, Double> CATALOGUE = new HashMap<String, Double>();
    static {
        CATALOGUE.put(PurchaseItem.REMOVE_ADS, 0.99);
        CATALOGUE.put(PurchaseItem.SKY_BLUE_DESIGN_PURCHASE, 1.99);
    }

    // false: every purchase is refused; only tests set it
    static boolean paid;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, new ArrayList<String>(CATALOGUE.keySet()), listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        if (querySkuDetails && moreSkus != null) {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            for (String sku : moreSkus) {
                if (CATALOGUE.containsKey(sku)) {
                    inventory.skuDetails.put(sku, new SkuDetails(format.format(CATALOGUE.get(sku))));
                }
            }
        }
        listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (paid && CATALOGUE.containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"), new Purchase(sku, extraData));
        } else {
            listener.onIabPurchaseFinished(new IabResult(RESULT_NOT_PAID, "Not paid: " + sku), null);
        }
    }
}
