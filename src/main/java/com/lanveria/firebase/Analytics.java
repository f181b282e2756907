package com.lanveria.firebase;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanveria.context.ContextManager;

/**
 * Firebase Analytics for the game: the user id and named events from Lua.
 */
public class Analytics {

    public static void setUserId(String userId) {
        FirebaseAnalytics.getInstance(ContextManager.getInstance().getContext()).setUserId(userId);
    }

    public static void logEvent(String name) {
        FirebaseAnalytics.getInstance(ContextManager.getInstance().getContext()).logEvent(name, null);
    }
}
