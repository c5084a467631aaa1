// Stand-in for Google Play's in-app billing: no store runs here, so every purchase is unpaid unless a test calls setPaid(true).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class InAppBillingService {
    private static boolean paid = false;
    private static String pendingProductId;
    private static String pendingPayload;

    /** For tests only. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** The store's purchase screen for productId, with developerPayload kept in the purchase. */
    public static Intent getBuyIntent(String productId, String developerPayload) {
        pendingProductId = productId;
        pendingPayload = developerPayload;
        return new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("productId", productId)
                .putExtra("developerPayload", developerPayload);
    }

    /** The purchase the screen's answer made, or null when nothing was paid. */
    public static JSONObject getPurchase(int resultCode) throws JSONException {
        String productId = pendingProductId;
        pendingProductId = null;
        if (!paid || resultCode != Activity.RESULT_OK || productId == null) {
            return null;
        }
        return new JSONObject().put("productId", productId).put("developerPayload", pendingPayload)
                .put("purchaseToken", UUID.randomUUID().toString());
    }
}
