/*
 * Pushes the network state to Lua on a fixed key at each connectivity broadcast, from init until
 * release. init registers one receiver on the application context and ignores later calls while
 * registered; release unregisters it and clears the context so init can register again.
 */
package com.lanveria.netWork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.lanveria.entity.luaManager.LuaCallManager;

/**
 * Tells Lua on key -5 each time connectivity changes, with NetWorkUtil's reply format.
 */
public class NetWorkMonitorManager {
    public static final int LUA_KEY = -5;
    private static NetWorkMonitorManager INSTANCE;
    private Context mContext;
    /**
     * Reuses NetWorkUtil.getNetState so pushed and polled replies have the same JSON shape.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LuaCallManager.callLua(LUA_KEY, NetWorkUtil.getNetState(context));
        }
    };

    public static synchronized NetWorkMonitorManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NetWorkMonitorManager();
        }
        return INSTANCE;
    }

    public void init(Context context) {
        if (mContext != null) {
            return;
        }
        // The application context is not tied to one activity, so the receiver stays registered
        // across activity changes.
        mContext = context.getApplicationContext();
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized void release() {
        if (INSTANCE != null && INSTANCE.mContext != null) {
            INSTANCE.mContext.unregisterReceiver(INSTANCE.mReceiver);
            INSTANCE.mContext = null;
        }
    }
}
