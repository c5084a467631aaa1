/*
 * Starts a Google Play purchase for a game order. When the store screen's result is passed to
 * onActivityResult, it posts the order, with the player's uid and the purchase token, to the
 * payment callback URL and reports the outcome to Unity through payResult. googlePay needs init
 * first. It keeps the order and the URL on the shared instance for onActivityResult to read back,
 * so a second googlePay before the result replaces the first order.
 */
package com.pribemex.eow.byea;

import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;
import com.pribemex.sdk.SDKU3dCallback;
import com.unity3d.player.UnityPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google payment: the store's purchase screen, then the order posted to the game server.
 */
public class PayHelper {
    private static final String tag = "PayHelper";

    /** Neither GameActivity.GOOGLE_SIGN_IN nor Facebook's login code. */
    public final static int GOOGLE_PAY = 10001;

    private static final PayHelper api = new PayHelper();

    boolean inited = false;
    /**
     * Insertion order fixes the field order of the posted form: these fields first, then uid and
     * token.
     */
    private Map<String, String> order;
    private String payCallbackUrl;

    public static PayHelper getApi() {
        return api;
    }

    public void init() {
        inited = true;
    }

    public void googlePay(String orderId, String buyCount, String totalPrice, String productName,
                          String productDesc, String gseId, String payCallbackUrl, String extraInfo) {
        if (!inited) {
            Log.w(tag, "google pay is not initialised");
            payResult(orderId, -1);
            return;
        }
        Intent buyIntent = InAppBillingService.getBuyIntent(gseId, orderId);
        order = new LinkedHashMap<>();
        order.put("orderId", orderId);
        order.put("buyCount", buyCount);
        order.put("totalPrice", totalPrice);
        order.put("productName", productName);
        order.put("productDesc", productDesc);
        order.put("gseId", gseId);
        order.put("extraInfo", extraInfo);
        this.payCallbackUrl = payCallbackUrl;
        UnityPlayer.currentActivity.startActivityForResult(buyIntent, GOOGLE_PAY);
    }

    /**
     * 0 when the result is not payment's; else the purchase goes to the game server off the main
     * thread, and Unity gets "pay" 0 once the server accepts it, else "pay" -1.
     */
    public int onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every other path returns 1, paid or not.
        if (requestCode != GOOGLE_PAY) {
            return 0;
        }
        // googlePay must have run first, else order is null here.
        final String orderId = order.get("orderId");
        try {
            JSONObject purchase = InAppBillingService.getPurchase(resultCode);
            if (purchase == null) {
                Log.w(tag, "google pay not paid, resultCode: " + resultCode);
                payResult(orderId, -1);
                return 1;
            }
            // Copied, so the worker thread posts a snapshot that a later googlePay cannot change;
            // url is taken now for the same reason.
            final Map<String, String> params = new LinkedHashMap<>(order);
            params.put("uid", GameActivity.playerUid);
            params.put("token", purchase.getString("purchaseToken"));
            final String url = payCallbackUrl;
            // The post runs off the calling thread, and payResult is then called from the new
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpHelper.sendPost(url, HttpHelper.urlEncodeUTF8(params), new HttpHelper.Handler() {
                        @Override
                        public void OnSuccess(String result) {
                            payResult(orderId, 0);
                        }

                        @Override
                        public void OnError(Exception e) {
                            payResult(orderId, -1);
                        }
                    });
                }
            }).start();
        } catch (JSONException e) {
            // A purchase lacking purchaseToken ends up here and is reported as -1.
            e.printStackTrace();
            payResult(orderId, -1);
        }
        return 1;
    }

    private void payResult(String orderId, int code) {
        try {
            // For orderId o1 and code 0, Unity gets
            // {"type":"pay","code":0,"data":{"orderId":"o1"}}.
            JSONObject pay_ret = new JSONObject();
            pay_ret.put("orderId", orderId);
            SDKU3dCallback.callback("pay", code, pay_ret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
