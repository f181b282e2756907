// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which this
// build can't use. It keeps the user id and custom keys and writes each call to the log under
// the tag "FirebaseCrashlytics", where the real SDK would upload the report.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;
    private final Map<String, String> customKeys = new LinkedHashMap<String, String>();
    private String userId;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
        Log.i(TAG, "setUserId " + id);
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        Log.i(TAG, "setCustomKey " + key + "=" + value);
    }

    public void log(String message) {
        Log.i(TAG, "log " + message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recordException user " + userId + " keys " + customKeys, throwable);
    }
}
