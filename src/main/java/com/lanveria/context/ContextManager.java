/*
 * Keeps one process-wide Context that callers set and read back. getActivity casts it, so
 * getActivity and getApplication throw ClassCastException unless the stored context is an
 * Activity, and getApplication throws NullPointerException when none was set.
 */
package com.lanveria.context;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * Holds the current game activity and its application.
 */
public class ContextManager {
    private static ContextManager INSTANCE;
    private Context mContext;

    public static synchronized ContextManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ContextManager();
        }
        return INSTANCE;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public Activity getActivity() {
        return (Activity) mContext;
    }

    public Application getApplication() {
        return getActivity().getApplication();
    }
}
