// Stand-in for the store's in-app billing service: the SKU details it reports (see IabHelper); it records no purchase.
package ru.symedor.radiocent.billing.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
