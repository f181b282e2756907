/*
 * Sends the game's events to Facebook app events through one shared AppEventsLogger, built by init
 * from the application context and the app id in resources. Every event method uses mLogger, so
 * init must run before any of them. setUid sets the user id statically on AppEventsLogger, apart
 * from the logger.
 */
package com.lanveria.ad;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.lanveria.admobileLib.R$string;
import com.lanveria.context.ContextManager;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * The game's events for Facebook app events. A payment is sent as a purchase of pay_money in
 * currencyCode, with the order id and uid as parameters.
 */
class FacebookAdImpl {
    private static FacebookAdImpl INSTANCE;
    private volatile AppEventsLogger mLogger;

    static synchronized FacebookAdImpl getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FacebookAdImpl();
        }
        return INSTANCE;
    }

    void init() {
        Context context = ContextManager.getInstance().getContext().getApplicationContext();
        mLogger = AppEventsLogger.newLogger(context, context.getString(R$string.facebook_app_id));
    }

    void register() {
        mLogger.logEvent("fb_mobile_complete_registration");
    }

    void login() {
        mLogger.logEvent("login");
    }

    void play() {
        mLogger.logEvent("play");
    }

    void pay(HashMap<String, String> map) {
        Bundle params = new Bundle();
        params.putString("orderId", map.get("orderId"));
        params.putString("uid", map.get("uid"));
        // pay_money must be a decimal string and currencyCode an ISO 4217 code. A missing amount
        // throws NullPointerException, a malformed one NumberFormatException and an unknown code
        // IllegalArgumentException, and in each case no purchase is logged.
        mLogger.logPurchase(new BigDecimal(map.get("pay_money")), Currency.getInstance(map.get("currencyCode")), params);
    }

    void recall() {
        mLogger.logEvent("recall");
    }

    void logout(HashMap<String, String> map) {
        Bundle params = new Bundle();
        // Every entry of the map is copied into the Bundle as a string parameter of the logout
        // event.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            params.putString(entry.getKey(), entry.getValue());
        }
        mLogger.logEvent("logout", params);
    }

    void logEvent(String eventName) {
        mLogger.logEvent(eventName);
    }

    void play10Round() {
        mLogger.logEvent("play_10_round");
    }

    void play5Round() {
        mLogger.logEvent("play_5_round");
    }

    void setUid(String uid) {
        AppEventsLogger.setUserID(uid);
    }
}
