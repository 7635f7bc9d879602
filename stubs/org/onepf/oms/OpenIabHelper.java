package org.onepf.oms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the OpenIAB billing helper. There is no app store here: setup succeeds and the
 * inventory answers unpaid; only a test's own call to inventory.addPurchase adds a purchase.
 * Results come on the main thread, as the store's would.
 */
public class OpenIabHelper {
    public static Inventory inventory = new Inventory();

    private static final Map<String, String> skuMap = new HashMap<String, String>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public OpenIabHelper(Context context, Map<String, String> storeKeys) {
    }

    public static void mapSku(String sku, String storeName, String storeSku) {
        skuMap.put(storeName + "/" + sku, storeSku);
    }

    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final IabHelper.QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }
}
