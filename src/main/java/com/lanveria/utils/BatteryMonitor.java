/*
 * Pushes battery level and charging state to Lua on a fixed key while registered. registerReceiver
 * registers one receiver on the application context and unregisterReceiver removes it; mContext
 * doubles as the registered flag, so repeated calls of either do nothing, and both lock on the
 * instance.
 */
package com.lanveria.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lanveria.context.ContextManager;
import com.lanveria.entity.luaManager.LuaCallManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * While open, tells Lua on key -6 the battery state: {"level":percent,"charging":bool}.
 */
public class BatteryMonitor {
    public static final int LUA_KEY = -6;
    private static BatteryMonitor INSTANCE;
    private Context mContext;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once,
            // then each change.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            JSONObject json = new JSONObject();
            try {
                // Level is scaled to percent: level 150 on scale 200 gives 75; with the default
                // scale 100 a missing level stays -1.
                json.put("level", scale > 0 ? level * 100 / scale : level);
                // A full battery is reported as charging too.
                json.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LuaCallManager.callLua(LUA_KEY, json.toString());
        }
    };

    public static synchronized BatteryMonitor getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BatteryMonitor();
        }
        return INSTANCE;
    }

    public synchronized void registerReceiver() {
        if (mContext == null) {
            mContext = ContextManager.getInstance().getContext().getApplicationContext();
            mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    public synchronized void unregisterReceiver() {
        if (mContext != null) {
            mContext.unregisterReceiver(mReceiver);
            mContext = null;
        }
    }
}
