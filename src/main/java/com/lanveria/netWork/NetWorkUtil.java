/*
 * Builds the connection-state JSON for Lua, on request through checkNetWork and for
 * NetWorkMonitorManager's pushes.
 */
package com.lanveria.netWork;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanveria.context.ContextManager;
import com.lanveria.entity.luaManager.LuaCallManager;

import org.json.JSONException;
import org.json.JSONObject;

public class NetWorkUtil {
    /** Replies {"connected":bool,"type":"wifi"|"mobile"|"other"|"none"}. */
    public void checkNetWork(int key, String params) {
        LuaCallManager.callLua(key, getNetState(ContextManager.getInstance().getContext()));
    }

    static String getNetState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as not connected, and type is then "none".
        boolean connected = info != null && info.isConnected();
        // Example: a connected Wi-Fi network gives {"connected":true,"type":"wifi"}; a connected
        // network that is neither Wi-Fi nor mobile gives "other".
        String type = !connected ? "none" : info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi"
                : info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other";
        JSONObject json = new JSONObject();
        try {
            json.put("connected", connected);
            json.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
