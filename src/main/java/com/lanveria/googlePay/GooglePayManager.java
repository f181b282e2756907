/*
 * Runs in-app purchases through the Play Billing client and reports outcomes back to the Lua layer
 * through LuaCallManager.callLua. The singleton is created lazily, and its constructor builds the
 * BillingClient, connects it and, once setup succeeds, scans owned purchases. checkoutPay parses a
 * JSON payload and stores the Lua response key and order details in fields. requestPurchase then
 * queries SKU details and launches the billing flow, and the purchase-update listener later
 * reports result code 1, 2 or 3 from those stored fields. Purchased items' JSON and signature go
 * to Lua under key -2 through deliverGoods, and a purchase is consumed only when Lua calls
 * consumeOrder. A lifecycle callback ends the billing connection when the ContextManager activity
 * is destroyed.
 */
package com.lanveria.googlePay;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.lanveria.context.ContextManager;
import com.lanveria.entity.luaManager.LuaCallManager;
import com.lanveria.gameString.GameString;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayManager {

    /**
     * Counts the checkOrder runs made by the polling timer; delayDeliverGoods resets it to 0.
     */
    private int checkCount = 0;

    private BillingClient billingClient;
    /**
     * Built in initialize and passed to every consumeAsync call; consume results are not forwarded
     * to Lua.
     */
    private ConsumeResponseListener mConsumeResponseListener;
    /**
     * Lua callback key from the latest checkoutPay; onPayResponse replies to it, so a newer
     * checkoutPay redirects the result of any purchase still pending.
     */
    private int mResponseKey;
    /**
     * Order details from the latest requestPurchase, read back by the purchase-update listener,
     * whose callback carries no order id, amount or currency.
     */
    private String mOrderId;
    private String mPayMoney;
    private String mCurrencyCode;
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private volatile static  GooglePayManager INSTANCE;

    /**
     * initialize runs before the lifecycle callback is registered, so billingClient is already
     * non-null if that callback calls onDestroy.
     */
    private GooglePayManager() {
        initialize();
        regActivityLifecycleCallbacks();
    }

    /**
     * The first call builds and connects the billing client, so ContextManager must already hold a
     * context and application at that point.
     */
    public static GooglePayManager getInstance(){
        if (INSTANCE == null){
            synchronized (GooglePayManager.class){
                if (INSTANCE == null){
                    INSTANCE = new GooglePayManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Polls owned purchases every 300000 ms (1000*60*5), starting 5 minutes in; ticks at 5, 10,
     * 15, 20 and 25 minutes run checkOrder and raise the count to 5, and the tick at 30 minutes
     * cancels the timer.
     */
    public void delayDeliverGoods() {
        checkCount = 0;
        // A daemon timer, so its thread does not keep the process alive.
        final Timer t = new Timer(true);
        t.schedule(new TimerTask() {
            public void run() {
                if (checkCount < 5) {
                    checkOrder();
                    checkCount++;
                } else {
                    t.cancel();
                }
            }
        }, 1000 * 60 * 5, 1000 * 60 * 5);
    }

    /**
     * endConnection runs only when the client is ready; afterwards isReady is false, so
     * requestPurchase reports code 3 and checkOrder does nothing.
     */
    public void onDestroy(){
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
        if (activityLifecycleCallbacks != null){
            ContextManager.getInstance().getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
    }

    /**
     * The productID argument is a JSON object with keys order, productID, payMoney, currencyCode
     * and uid. Missing keys become "", which makes requestPurchase report code 3. On malformed
     * JSON only a stack trace is printed and Lua gets no reply, although mResponseKey has already
     * been replaced.
     */
    public void checkoutPay(int key, String productID){
        mResponseKey = key;
        JSONObject payParams;
        try {
            payParams = new JSONObject(productID);
            String orderID = payParams.optString("order","");
            String productId = payParams.optString("productID","");
            String payMoney = payParams.optString("payMoney","");
            String currencyCode = payParams.optString("currencyCode","");
            String accountId = payParams.optString("uid","");
            requestPurchase(productId, orderID, payMoney, currencyCode, accountId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the reply with payType fixed to "checkout"; if a put fails the error is only printed
     * and the partly filled object is still sent.
     */
    private void onPurchaseFinished(int resultCode, String payOrderId, String payMoney, String currencyCode){
        JSONObject params = new JSONObject();
        try {
            params.put("result", resultCode);
            params.put("payMoney", payMoney);
            params.put("currencyCode", currencyCode);
            params.put("payType", "checkout");
            params.put("orderId", payOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onPayResponse(params.toString());
    }

    public void onPayResponse(String params) {
        LuaCallManager.callLua(mResponseKey, params);
    }

    /**
     * Saves the order fields before validating, so both the early failure and the later listener
     * report the same values.
     */
    public void requestPurchase(String productID, String orderID, String payMoney, String currencyCode, String uid){
        mPayMoney = payMoney;
        mCurrencyCode = currencyCode;
        mOrderId = orderID;
        // Fails fast with code 3 and a toast when the product or order id is empty or the client
        // is missing or not ready.
        if(TextUtils.isEmpty(productID) || TextUtils.isEmpty(orderID) || billingClient == null || !billingClient.isReady()){
            String logId = "Product id:"+productID+" Order id:"+orderID;
            onPurchaseFinished(3, orderID, payMoney, currencyCode);
            Toast.makeText(ContextManager.getInstance().getContext(), GameString.getString("sorry_checkoutpay"), Toast.LENGTH_LONG).show();
            return;
        }
        List<String> skuList = new ArrayList<>();
        skuList.add(productID);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Queries exactly one in-app SKU, the requested product.
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    int responseCode = billingResult.getResponseCode();
                    if(responseCode == BillingClient.BillingResponseCode.OK){
                        // With no matching SKU, no flow is launched and nothing is reported to
                        // Lua.
                        if (!skuDetailsList.isEmpty()) {
                            SkuDetails skuDetails = skuDetailsList.get(0);
                            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                            builder.setSkuDetails(skuDetails);
                            builder.setObfuscatedAccountId(uid);
                            builder.setObfuscatedProfileId(orderID);
                            BillingFlowParams flowParams = builder.build();
                            // getContext must return an Activity here, or the cast throws.
                            BillingResult result = billingClient.launchBillingFlow((Activity) ContextManager.getInstance().getContext(), flowParams);
                        }
                    }else if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
                        checkOrder();
                    } else {
                        onPurchaseFinished(responseCode, orderID, payMoney, currencyCode);
                    }
                }
        );
    }

    /**
     * Does nothing when the client is not ready; otherwise the outcome goes to
     * mConsumeResponseListener.
     */
    public void consume(Purchase purchase) {
        String purchaseToken = purchase.getPurchaseToken();
        if (billingClient.isReady()) {
            ConsumeParams.Builder builder = ConsumeParams.newBuilder();
            builder.setPurchaseToken(purchaseToken);
            ConsumeParams consumeParams = builder.build();
            billingClient.consumeAsync(consumeParams, mConsumeResponseListener);
        }
    }

    /**
     * Reads cached in-app purchases synchronously. Nothing is consumed here, so each PURCHASED
     * item is delivered again on every call until Lua consumes it through consumeOrder.
     */
    public void checkOrder() {
        if (billingClient != null && billingClient.isReady()) {
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            int responseCode = result.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                return;
            }
            List<Purchase> purchasesList = result.getPurchasesList();
            if (purchasesList == null) {
                return;
            }
            for (Purchase purchase : purchasesList) {
                // Items in other states, such as pending, are skipped until a later check finds
                // them purchased.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    String originalJson = purchase.getOriginalJson();
                    String signature = purchase.getSignature();
                    deliverGoods(originalJson, signature);
                }
            }
        }
    }

    public void initialize() {
        mConsumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                String str;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    str = "Consume Success with productId: " + purchaseToken;
                } else {
                    str = "Consume Failed: " + purchaseToken;
                }
            }
        };
        PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                int responseCode = result.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // Each purchase first sends code 1 to the stored response key, then sends its
                    // data to Lua under key -2. With several purchases, code 1 is sent once per
                    // purchase, always with the same stored order id.
                    if ((purchases != null) && !(purchases.isEmpty())) {
                        for (Purchase purchase : purchases) {
                            String originalJson = purchase.getOriginalJson();
                            String signature = purchase.getSignature();
                            String str = "Purchase data: "+originalJson;
                            str = "Data signature: "+signature;
                            onPurchaseFinished(1, mOrderId, mPayMoney, mCurrencyCode);
                            deliverGoods(originalJson, signature);
                        }
                    }
                } else if(responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    onPurchaseFinished(2, mOrderId, mPayMoney, mCurrencyCode);
                } else {
                    onPurchaseFinished(3, mOrderId, mPayMoney, mCurrencyCode);
                }
            }
        };

        BillingClient.Builder builder = BillingClient.newBuilder(ContextManager.getInstance().getContext());
        builder.setListener(purchaseUpdateListener);
        // The billing library requires pending-purchase support to be enabled before build.
        builder.enablePendingPurchases();
        billingClient = builder.build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // After a successful setup, checkOrder delivers purchases left over from earlier
                // sessions; a disconnect runs an empty handler.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                checkOrder();

            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Rebuilds a Purchase from the signedData and signature that deliverGoods sent to Lua, to
     * recover its purchase token for consumption. If signedData is not valid purchase JSON, the
     * JSONException is only printed.
     */
    public void consumeOrder(int key, String param){
        JSONObject payParams;
        try {
            payParams = new JSONObject(param);
            String signature = payParams.optString("signature");
            String signedData = payParams.optString("signedData");
            consume(new Purchase(signedData, signature));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void deliverGoods(String signedData, String signature) {
        String str = "deliverGoods:" + signedData;
        // Empty data or signature starts delayed polling instead of replying.
        if (TextUtils.isEmpty(signature) || TextUtils.isEmpty(signedData)) {
            delayDeliverGoods();
        } else {
            JSONObject params = new JSONObject();
            try {
                params.put("signedData", signedData);
                params.put("signature", signature);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Uses the fixed key -2 rather than mResponseKey, so delivery does not depend on which
            // checkoutPay started the purchase.
            LuaCallManager.callLua(-2, params.toString());
        }
    }

    /**
     * Only onActivityDestroyed acts, calling onDestroy when the destroyed activity is the one
     * ContextManager currently returns.
     */
    private void regActivityLifecycleCallbacks() {
        activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == ContextManager.getInstance().getActivity()) {
                    onDestroy();
                }
            }
        };
        ContextManager.getInstance().getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

}
