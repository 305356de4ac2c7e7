/*
 * Constant product identifiers for the remove-ads and sky-blue-design in-app purchases.
 */
package ru.symedor.radiocent.billing.utils;

public class PurchaseItem {

    public static final String REMOVE_ADS = "remove_ads";
    public static final String SKY_BLUE_DESIGN_PURCHASE = "sky_blue_design";

}
