/*
 * Shows a local notification that opens the app's launch activity with the given extras when
 * tapped. pushNotify parses Lua's JSON and calls showNotification, which other classes also call
 * directly. On Android O and later it first creates the notification channel, then wraps the
 * launch intent in a PendingIntent and posts the notification under the given id.
 */
package com.lanveria.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.lanveria.context.ContextManager;
import com.lanveria.fbmarketvn.R;
import com.lanveria.firebaseLib.R$drawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local notifications. Every notification of the app is shown here; tapping one opens the
 * game (its launcher activity, PokerActivity) with the given extras.
 */
public class C2dmManager {
    /**
     * Creating a channel with an id that already exists keeps the existing channel, so it can be
     * created again on every notification.
     */
    private static final String CHANNEL_ID = "push";

    /**
     * params: {"id": notification id (optional), "title": title, "content": text}.
     */
    public void pushNotify(String params) {
        try {
            JSONObject json = new JSONObject(params);
            // optInt gives 0 when "id" is absent, so notifications without an id share id 0 and
            // each replaces the previous one.
            showNotification(ContextManager.getInstance().getContext(), json.optInt("id"),
                    json.optString("title"), json.optString("content"), new Intent());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void showNotification(Context context, int id, String title, String content, Intent extras) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel to be shown, so the channel is created
            // before the builder uses it.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.push_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // SINGLE_TOP: a running game gets the extras through onNewIntent instead of a second activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The id doubles as the request code, so each id keeps its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R$drawable.whirte_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R$drawable.push))
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Posting with an id already on screen replaces that notification; setAutoCancel removes
        // it once tapped.
        manager.notify(id, builder.build());
    }
}
