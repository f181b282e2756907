package com.lanveria.mttNotify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanveria.context.ContextManager;
import com.lanveria.entity.luaManager.LuaCallManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tournament alarms. params: {"id": tournament id, "time": alarm time in seconds since 1970,
 * "title", "content"}; cancelling needs only "id". The alarm shows a notification through
 * MttAlarmReceiver.
 */
public class MttManager {
    /**
     * 1 once the game was opened from a tournament notification (set by PokerActivity).
     */
    public static int notifyResult;

    public void setMttAlarmNotify(String params) {
        try {
            JSONObject json = new JSONObject(params);
            Context context = ContextManager.getInstance().getContext();
            Intent intent = new Intent(context, MttAlarmReceiver.class)
                    .putExtra("id", json.getInt("id"))
                    .putExtra("title", json.optString("title"))
                    .putExtra("content", json.optString("content"));
            getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, json.getLong("time") * 1000L,
                    getPendingIntent(context, json.getInt("id"), intent));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void cancelMttAlarmNotify(String params) {
        try {
            int id = new JSONObject(params).getInt("id");
            Context context = ContextManager.getInstance().getContext();
            getAlarmManager(context).cancel(getPendingIntent(context, id, new Intent(context, MttAlarmReceiver.class)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getMttNotifyData(int key, String params) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", notifyResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuaCallManager.callLua(key, json.toString());
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * One alarm per tournament: the id is the request code, so setting it again replaces it.
     */
    private static PendingIntent getPendingIntent(Context context, int id, Intent intent) {
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
