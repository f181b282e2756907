package com.lanveria.firebase;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanveria.push.C2dmManager;

import java.util.Map;

/**
 * Shows each push message as a notification; tapping it opens the game with the message's data
 * as extras. Subclasses read the data after calling super.
 */
public class LanveriaFCMService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String title = notification != null ? notification.getTitle() : data.get("t");
        String body = notification != null ? notification.getBody() : data.get("sender");
        // A data-only message without text is not shown.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) {
            return;
        }
        Intent extras = new Intent();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            extras.putExtra(entry.getKey(), entry.getValue());
        }
        C2dmManager.showNotification(this, (int) (System.currentTimeMillis() & 0x7fffffff), title, body, extras);
    }
}
