/*
 * Holds the app link that opened the activity, for Lua to read. initIntent takes it from the
 * activity's current intent, and setUrlActionParam lets callers overwrite or clear it after
 * reading.
 */
package com.lanveria.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.lanveria.context.ContextManager;

/**
 * The app link the current intent carries: its data URI, or the target_url of Facebook's
 * al_applink_data extra. Read once by Lua.
 */
public class AppLinksManager {
    private static AppLinksManager INSTANCE;
    private String mUrlActionParam;

    public static synchronized AppLinksManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AppLinksManager();
        }
        return INSTANCE;
    }

    public void initIntent() {
        Intent intent = ContextManager.getInstance().getActivity().getIntent();
        Bundle appLinkData = intent.getBundleExtra("al_applink_data");
        // A target_url in Facebook's app link data is preferred over the intent's own data URI.
        if (appLinkData != null && appLinkData.getString("target_url") != null) {
            mUrlActionParam = appLinkData.getString("target_url");
        } else if (intent.getData() != null) {
            mUrlActionParam = intent.getData().toString();
        }
    }

    public String getUrlActionParam() {
        return mUrlActionParam;
    }

    public void setUrlActionParam(String urlActionParam) {
        mUrlActionParam = urlActionParam;
    }
}
