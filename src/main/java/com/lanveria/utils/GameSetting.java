package com.lanveria.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent game settings. It uses the application context, so it also works from a service
 * while no activity is alive.
 */
public class GameSetting {
    private static final String NAME = "game_setting";

    private static SharedPreferences prefs() {
        Context context;
        try {
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }
}
