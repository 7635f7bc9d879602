package org.onepf.oms.appstore.googleUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for OpenIAB's inventory: the SKUs owned. It starts empty.
 */
public class Inventory {
    private final Set<String> purchases = new HashSet<String>();

    public boolean hasPurchase(String sku) {
        return purchases.contains(sku);
    }

    public void addPurchase(String sku) {
        purchases.add(sku);
    }
}
