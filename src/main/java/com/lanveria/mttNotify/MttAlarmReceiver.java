package com.lanveria.mttNotify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanveria.push.C2dmManager;

/**
 * Fired by a tournament alarm; the notification opens the game with mttNotify = 1.
 */
public class MttAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        C2dmManager.showNotification(context, intent.getIntExtra("id", 0), intent.getStringExtra("title"),
                intent.getStringExtra("content"), new Intent().putExtra("mttNotify", 1));
    }
}
