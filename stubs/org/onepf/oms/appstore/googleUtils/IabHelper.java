/*
 * Holds only the billing success code and the setup and inventory callback types.
 */
package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for OpenIAB's billing listener types.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }
}
