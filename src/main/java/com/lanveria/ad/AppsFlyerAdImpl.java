/*
 * Sends the game's events to the AppsFlyer SDK through one shared instance. init starts the SDK
 * with the key from resources and keeps the application context. Every event method then goes
 * through log, which passes that context to logEvent, so init has to run before any event. Most
 * events send no values or a copy of the caller's map, while pay renames four of the game's keys
 * to AppsFlyer's parameter names.
 */
package com.lanveria.ad;

import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.lanveria.admobileLib.R$string;
import com.lanveria.context.ContextManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's events for AppsFlyer. The fields AdmobileManager gathers go with each event; a
 * payment is sent as AppsFlyer's purchase event.
 */
class AppsFlyerAdImpl {
    private static AppsFlyerAdImpl INSTANCE;
    private volatile Context mContext;

    static synchronized AppsFlyerAdImpl getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AppsFlyerAdImpl();
        }
        return INSTANCE;
    }

    /**
     * The SDK is started once per process, by the first activity created.
     */
    void init() {
        // A non-null context means the SDK was already started, so later calls return here and the
        // setup runs once.
        if (mContext != null) {
            return;
        }
        // The application context is stored, so mContext stays valid after the activity that
        // ContextManager holds is destroyed.
        mContext = ContextManager.getInstance().getContext().getApplicationContext();
        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        appsFlyer.setDebugLog(true);
        appsFlyer.init(mContext.getString(R$string.af_key), null, mContext);
        appsFlyer.start(mContext);
    }

    void register() {
        log(AFInAppEventType.COMPLETE_REGISTRATION, null);
    }

    void login(HashMap<String, String> map) {
        log(AFInAppEventType.LOGIN, new HashMap<String, Object>(map));
    }

    void play() {
        log("play", null);
    }

    void pay(HashMap<String, String> map) {
        Map<String, Object> values = new HashMap<String, Object>();
        // A key missing from map becomes a null value, which HashMap accepts, and REVENUE carries
        // pay_money as the string the game sent.
        values.put(AFInAppEventParameterName.CUSTOMER_USER_ID, map.get("uid"));
        values.put(AFInAppEventParameterName.REVENUE, map.get("pay_money"));
        values.put(AFInAppEventParameterName.CURRENCY, map.get("currencyCode"));
        values.put(AFInAppEventParameterName.ORDER_ID, map.get("orderId"));
        log(AFInAppEventType.PURCHASE, values);
    }

    void recall(HashMap<String, String> map) {
        log(AFInAppEventType.RE_ENGAGE, new HashMap<String, Object>(map));
    }

    void logout(HashMap<String, String> map) {
        log("logout", new HashMap<String, Object>(map));
    }

    void customEvent(String eventName, HashMap<String, Object> params) {
        log(eventName, params);
    }

    void play10Round() {
        log("play_10_round", null);
    }

    void play5Round() {
        log("play_5_round", null);
    }

    void setUid(String uid) {
        AppsFlyerLib.getInstance().setCustomerUserId(uid);
    }

    private void log(String eventName, Map<String, Object> values) {
        AppsFlyerLib.getInstance().logEvent(mContext, eventName, values);
    }
}
