/*
 * Drives the Lua-callable jobs of a started PokerActivity through LuaReplies.lua, which returns
 * what the call printed, usually the key, a space and the answer. Jobs that answer later, after a
 * permission prompt, a broadcast or an activity result, are read with LuaReplies.reply under their
 * key. Unasked reports arrive under negative keys such as -5, -6 and -10. Each test gets a new
 * activity from LuaReplies.start, and LuaReplies.stop cleans up after it. Permission prompts are
 * answered by hand through answerPermission.
 */
package com.lanveria.luaCall;

import static com.lanveria.push.LuaReplies.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.coreLib.R$id;
import com.lanveria.push.LuaReplies;
import com.lanveria.texas.poker.login.PokerActivity;
import com.lanveria.widget.AppStartDialog;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The Lua jobs, called through the engine's Lua entry on a started PokerActivity. */
@RunWith(RobolectricTestRunner.class)
public class LuaCommuticationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in appLinkOfTheLaunchIsReadOnce, so tests must always go through this field rather
     * than a copy taken in start.
     */
    private ActivityController<PokerActivity> controller;

    @Before
    public void start() {
        controller = LuaReplies.start();
    }

    @After
    public void stop() {
        LuaReplies.stop();
    }

    /** Answers the permission prompt the activity started for a result. */
    private void answerPermission(boolean allow) {
        // The permission request shows up as a started intent that carries the requested names.
        Intent prompt = shadowOf(app).getNextStartedActivity();
        String[] names = prompt.getStringArrayExtra(NAMES);
        if (allow) {
            shadowOf(app).grantPermissions(names);
        }
        // Returns what the system permission screen would return: the names plus one grant or deny
        // code.
        shadowOf(controller.get()).receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra(NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        // Idling the main looper lets the activity handle the result before the test reads the
        // reply.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Extra key of the system permission request intent, used both to read the requested names and
     * to return them.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    @Test
    public void splashClosesWhenVideoEndedAndLuaDismissesIt_engineLoadedGetsAppInfo() throws Exception {
        // The start dialog is shown at launch.
        AppStartDialog splash = (AppStartDialog) ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        String reply = lua("onEngineLoaded", 5, "");
        // onEngineLoaded answers at once with app-info JSON that includes the package name, and it
        // sets the static engine-loaded flag.
        assertTrue(reply, reply.startsWith("5 {") && reply.contains("\"packageName\":\"com.lanveria.fbmarketvn\""));
        assertTrue(Cocos2dxActivity.isEngineLoaded);
        // Letting 1100 ms pass on the main looper leaves the splash open; the Lua call below is
        // what closes it and clears mStartDialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(splash.isShowing());
        lua("disMissStartDialog", 9, "{}");
        assertFalse(splash.isShowing());
        assertNull(controller.get().mStartDialog);
    }

    @Test
    public void appLinkOfTheLaunchIsReadOnce() throws Exception {
        // The first activity is torn down so that a new one can be launched with the view intent.
        controller.pause().stop().destroy();
        controller = LuaReplies.start(new Intent(Intent.ACTION_VIEW, Uri.parse("com.lanveria.fbmarketvn://room?id=7")));
        assertEquals("3 com.lanveria.fbmarketvn://room?id=7", lua("getUrlActionParam", 3, ""));
        // The second read gives null, so the link is handed out once per launch.
        assertEquals("3 null", lua("getUrlActionParam", 3, ""));
    }

    @Test
    public void phonePermission_tipsWhenDenied_imeiAndGuidOnKeyMinus10WhenGranted() throws Exception {
        lua("initString", 1, "{\"phone_permission_reject_desc\":\"Phone needed\"}");
        lua("saveGuid", 1, "g-42");
        // The call prints nothing at once; its answer comes only after the prompt is answered.
        assertEquals("", lua("checkReadPhonePermission", 8, ""));
        // Denying the permission shows an alert with the phone_permission_reject_desc text set
        // earlier by initString.
        answerPermission(false);
        AlertDialog tips = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Phone needed", ((TextView) tips.findViewById(android.R.id.message)).getText().toString());
        lua("checkReadPhonePermission", 8, "");
        answerPermission(true);
        // Once granted, device info arrives under key -10, with the GUID saved earlier as
        // AUTH_HEAD and an IMEI field.
        String reply = LuaReplies.reply(-10);
        assertTrue(reply, reply.startsWith("{") && reply.contains("\"AUTH_HEAD\":\"g-42\"") && reply.contains("IMEI"));
    }

    @Test
    public void voicePermission_isFirstOnlyRightAfterThePrompt() throws Exception {
        assertEquals("", lua("checkVoicePermission", 4, ""));
        answerPermission(true);
        // isFirst is true only for the answer that follows a prompt; asking again while the
        // permission is held answers at once with isFirst false.
        assertEquals("{\"isPermit\":true,\"isFirst\":true}", LuaReplies.reply(4));
        assertEquals("4 {\"isPermit\":true,\"isFirst\":false}", lua("checkVoicePermission", 4, ""));
    }

    @Test
    public void initStartsNetworkMonitor_checkNetConnection_batteryMonitorOpenAndClose() throws Exception {
        lua("checkPhonePermissionAndInit", 1, "");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // After init, a connectivity broadcast produces a report under key -5.
        assertTrue(LuaReplies.reply(-5).startsWith("{\"connected\":"));
        assertTrue(lua("checkNetConnection", 6, "").startsWith("6 {\"connected\":true,\"type\":\""));

        lua("openBatteryMonitor", 1, "");
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 60).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        app.sendBroadcast(battery);
        // Level 30 of scale 60 becomes 50 percent, and the charging status gives charging true.
        assertEquals("{\"level\":50,\"charging\":true}", LuaReplies.reply(-6));
        lua("closeBatteryMonitor", 1, "");
        app.sendBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
        // After closeBatteryMonitor, the same broadcast prints nothing.
        assertEquals("", LuaReplies.printed());
    }

    @Test
    public void storeBrowserAndFacebookPageOpenOutsideApps() throws Exception {
        lua("jumpToGooglePlay", 1, "");
        // The Play Store link is built from the app's package name.
        assertEquals("https://play.google.com/store/apps/details?id=com.lanveria.fbmarketvn",
                shadowOf(app).getNextStartedActivity().getDataString());
        lua("toWebChrome", 1, "https://example.org/a");
        assertEquals(Intent.ACTION_VIEW + " https://example.org/a", viewed());
        lua("openFansPageOfFB", 1, "12345");
        // openFansPageOfFB places the given page id after the Facebook host in a view intent.
        assertEquals(Intent.ACTION_VIEW + " https://www.facebook.com/12345", viewed());
    }

    /**
     * Takes the next started intent and returns its action and data as one string for comparison.
     */
    private String viewed() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i.getAction() + " " + i.getDataString();
    }

    @Test
    public void copyTipsLoadingAndKeyboard() throws Exception {
        // systemCopy answers 1 and puts the text on the clipboard.
        assertEquals("2 1", lua("systemCopy", 2, "ROOM-88"));
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ROOM-88", cm.getPrimaryClip().getItemAt(0).getText().toString());

        lua("showTips", 1, "{\"tip\":\"Saved\",\"duration\":5,\"gravity\":{\"gravity\":\"top\",\"y\":40}}");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Saved", ((TextView) toast.getView().findViewById(R$id.text)).getText().toString());
        // The gravity object's "top" becomes TOP combined with horizontal centering, and its y
        // becomes the toast's y offset.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, toast.getGravity());
        assertEquals(40, toast.getYOffset());
        lua("showTips", 1, "not json");
        // Text that is not JSON shows no toast, so the count stays at one.
        assertEquals(1, ShadowToast.shownToastCount());

        lua("showLoading", 1, "");
        View loading = controller.get().findViewById(R$id.imgAnim);
        // The show and hide calls toggle the loading image's parent, not the image itself.
        assertEquals(View.VISIBLE, ((View) loading.getParent()).getVisibility());
        lua("hideLoading", 1, "");
        assertEquals(View.GONE, ((View) loading.getParent()).getVisibility());

        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is shown first so closeKeyboard has something to hide.
        imm.showSoftInput(controller.get().getCurrentFocus(), 0);
        lua("closeKeyboard", 1, "");
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void unZipFileAndParseXml() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File zip = new File(dir, "a.zip");
        // Builds a zip with one nested entry to check that folders inside the archive are
        // recreated under outPath.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        zos.putNextEntry(new ZipEntry("res/a.txt"));
        zos.write("hello".getBytes("UTF-8"));
        zos.close();
        String params = "{\"zipPath\":\"" + zip.getPath() + "\",\"outPath\":\"" + new File(dir, "out").getPath() + "\"}";
        assertEquals("7 {\"result\":1}", lua("unZipFile", 7, params));
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "out/res/a.txt").toPath()), "UTF-8"));
        // Parameters that are not JSON answer result -1.
        assertEquals("7 {\"result\":-1}", lua("unZipFile", 7, "{bad"));

        // Attributes become string fields and repeated elements become an array, all nested under
        // the root element's name.
        assertEquals("3 {\"cfg\":{\"v\":\"2\",\"item\":[\"a\",\"b\"]}}",
                lua("parseXml2Json", 3, "<cfg v=\"2\"><item>a</item><item>b</item></cfg>"));
        // Unclosed XML answers an empty object rather than an error.
        assertEquals("3 {}", lua("parseXml2Json", 3, "<cfg><a>1</a>"));
    }

    @Test
    public void exitAppFinishesAndKillsTheProcess() throws Exception {
        lua("exitApp", 1, "");
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // The process kill is checked only after the activity has been destroyed.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
