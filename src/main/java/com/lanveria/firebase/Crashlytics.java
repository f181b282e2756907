package com.lanveria.firebase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Firebase Crashlytics for the game: Lua errors, log lines, custom keys and the native library
 * load error.
 */
public class Crashlytics {

    public static void setUserId(String userId) {
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    public static void reportLuaCrash(String crashInfo) {
        FirebaseCrashlytics.getInstance().recordException(new Exception("Lua crash: " + crashInfo));
    }

    public static void recordLog(String msg) {
        FirebaseCrashlytics.getInstance().log(msg);
    }

    /**
     * params is a JSON object; each of its keys becomes a custom key with its value as text.
     */
    public static void initCustomKey(String params) {
        try {
            JSONObject keys = new JSONObject(params);
            Iterator<String> it = keys.keys();
            while (it.hasNext()) {
                String key = it.next();
                FirebaseCrashlytics.getInstance().setCustomKey(key, keys.optString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportCrash(String libLoadedErr) {
        FirebaseCrashlytics.getInstance().recordException(new UnsatisfiedLinkError(libLoadedErr));
    }
}
