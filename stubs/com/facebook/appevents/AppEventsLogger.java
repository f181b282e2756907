// Stand-in for the Facebook SDK's app events (com.facebook:facebook-core, not usable here).
// Facebook's service can't be reached: each event is written to the log under the tag
// "AppEventsLogger" with the app id, user id and parameters it would send.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private static String userID;
    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public static void setUserID(String id) {
        userID = id;
        Log.i(TAG, "setUserID " + id);
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "app " + applicationId + " user " + userID + " event " + eventName + " " + parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.i(TAG, "app " + applicationId + " user " + userID + " purchase " + purchaseAmount + " " + currency + " " + parameters);
    }
}
