// Stand-in for the store's in-app billing service: a purchase of one SKU (see IabHelper).
package ru.symedor.radiocent.billing.utils;

public class Purchase {
    private String sku;
    private String developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
