/*
 * Feeds Firebase messages to TexasFCMService as started-service intents and checks what it stores
 * in GameSetting, the notification it shows, and the data the game keeps when that notification is
 * tapped. A second test shows a local notification through the Lua call pushNotify and checks its
 * title, text and target. The game runs through LuaReplies, so replies and the tap's new intent
 * have an activity to reach.
 */
package com.lanveria.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.lanveria.texas.poker.login.PokerActivity;
import com.lanveria.utils.GameSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Lists the notifications the app posted and finds them by id.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void pushMessageIsStoredShownAndTappedIntoTheGame() throws Exception {
        ActivityController<PokerActivity> game = LuaReplies.start();
        // Extras prefixed gcm.notification. give the notification's title and body; the other
        // extras are the message's data.
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("t", "Title").putExtra("sender", "Ann").putExtra("ruleId", "10017").putExtra("e", "x=1")
                .putExtra("gcm.notification.title", "Table ready").putExtra("gcm.notification.body", "Join now");
        // Starting the service with the messaging-event action makes it handle the intent as a
        // received message.
        Robolectric.buildService(TexasFCMService.class, message).create().startCommand(0, 1);
        assertEquals("10017", GameSetting.getString("ruleId", null));
        // push_ext holds the value of the message's t extra.
        assertEquals("Title", GameSetting.getString("push_ext", null));
        // The game is told of the message on key -4 with an empty payload.
        assertEquals("", LuaReplies.reply(-4));
        // A rule id that is not a number is stored too.
        Robolectric.buildService(TexasFCMService.class, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("ruleId", "spring")).create().startCommand(0, 1);
        assertEquals("spring", GameSetting.getString("ruleId", null));
        // The first notification listed is the first message's, whose body is "Join now".
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Join now", shadowOf(shown).getContentText());
        // Tapped while the game runs: the game gets the message's data.
        app.getSharedPreferences("game_setting", Context.MODE_PRIVATE).edit().clear().commit();
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PokerActivity.class.getName(), tap.getComponent().getClassName());
        // Delivered as a new intent to the game that is already running.
        game.newIntent(tap);
        assertEquals("Ann", GameSetting.getString("push_sender", null));
        assertEquals("x=1", GameSetting.getString("push_extStr", null));
    }

    @Test
    public void pushNotifyShowsALocalNotificationOpeningTheGame() throws Exception {
        LuaReplies.start();
        // pushNotify's id 7 becomes the notification's id, and its title and content become the
        // notification's title and text.
        LuaReplies.lua("pushNotify", 5, "{\"id\":7,\"title\":\"Bonus\",\"content\":\"Collect your chips\"}");
        Notification shown = notifications.getNotification(7);
        assertEquals("Bonus", shadowOf(shown).getContentTitle());
        assertEquals("Collect your chips", shadowOf(shown).getContentText());
        assertEquals(PokerActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
