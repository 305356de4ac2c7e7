// Stand-in for the store's in-app billing service: the details of one SKU, its formatted price (see IabHelper).
package ru.symedor.radiocent.billing.utils;

public class SkuDetails {
    private String price;

    public SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
