/*
 * Schedules a tournament reminder through the Lua call setMttAlarmNotify and checks the alarm's
 * time, the notification shown when it fires, and that tapping it gives the game data that
 * getMttNotifyData reports. A second test cancels the reminder by its id. Both tests start the
 * game through LuaReplies and use the same payload.
 */
package com.lanveria.mttNotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.lanveria.push.LuaReplies;
import com.lanveria.texas.poker.login.PokerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MttManagerTest {
    /**
     * time is in seconds and the alarm fires at time × 1000 ms, so 1900000000 becomes
     * 1900000000000; id 42 becomes the notification's id.
     */
    private static final String MTT = "{\"id\":42,\"time\":1900000000,\"title\":\"Sunday MTT\",\"content\":\"Starts in 5 minutes\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow alarm manager records alarms instead of setting them, so a test can peek at them
     * and fire them.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void alarmFiresAndItsNotificationOpensTheGame() throws Exception {
        ActivityController<PokerActivity> game = LuaReplies.start();
        LuaReplies.lua("setMttAlarmNotify", 1, MTT);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(1900000000000L, alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        // Runs the work the fired alarm posted, which shows the notification.
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
        assertEquals("Starts in 5 minutes", shadowOf(shown).getContentText());
        // The notification's saved intent is delivered to the running game as a new intent, as a
        // tap would deliver it.
        game.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        LuaReplies.lua("getMttNotifyData", 2, "");
        // reply polls for the line printed on key 2 for up to 5 s; after the tap the game answers
        // with result 1.
        assertEquals("{\"result\":1}", LuaReplies.reply(2));
    }

    @Test
    public void cancelMttAlarmNotifyRemovesTheAlarm() throws Exception {
        LuaReplies.start();
        LuaReplies.lua("setMttAlarmNotify", 1, MTT);
        LuaReplies.lua("cancelMttAlarmNotify", 3, "{\"id\":42}");
        // The id passed to cancel matches the scheduled one, so no alarm is left.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
