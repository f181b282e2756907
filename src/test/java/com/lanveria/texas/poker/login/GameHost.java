package com.lanveria.texas.poker.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.lanveria.push.TexasFCMService;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the app in Robolectric from the command line: launches PokerActivity, then reads lines.
 * A line "method key params" is a Lua call; "screen", "tap NAME", "type NAME TEXT", "back" and
 * the README's other commands act on the current screen, popup, dialog or permission prompt;
 * "wait MS" lets time pass. Lua replies print as "key payload"; activities the app starts are
 * launched, other intents printed.
 */
@RunWith(RobolectricTestRunner.class)
// A common phone screen (1080x1920), so that lists lay out their rows.
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = GameHost.Microphone.class)
public class GameHost {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GameHost.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static class Frame {
        ActivityController<? extends Activity> controller;
        Activity caller;
        int requestCode = -1;
    }

    private final List<Frame> stack = new ArrayList<Frame>();
    private final Application app = RuntimeEnvironment.getApplication();
    /** The permission prompt shown (the request the app started for a result) and its asker. */
    private Intent shownRequest;
    private Activity requester;
    private Toast shownToast;
    /** What the analytics and ad stand-ins and AppsFlyer were given is shown from their log lines. */
    private static final List<String> LOG_TAGS = Arrays.asList("FirebaseAnalytics", "FirebaseCrashlytics", "AppEventsLogger", "AppsFlyer_6.12.2");
    private int logged;
    /** The last outside app asked for a result (gallery, camera) and its asker. */
    private Intent outside;
    private Activity outsideCaller;

    @Test
    public void run() throws Exception {
        // As on a device, a file that is not a picture decodes to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        battery(80, false);
        // Installed from the store, as on a device: AppsFlyer reads the app's install source.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        // The platform decodes no video here: the splash video plays as 1 s, its real length.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        launch(new Intent(app, PokerActivity.class), null, -1);
        settle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(() -> System.out.println("clipboard " + clipboard.getPrimaryClip().getItemAt(0).getText()));
        // Lines are read on their own thread, so that the app's clock and the network answers it
        // posts keep running while nothing is typed.
        BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String l; (l = in.readLine()) != null; ) {
                    lines.put(l);
                }
            } catch (Exception e) {
                // Input closed.
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();
        String line;
        while (!stack.isEmpty() && (line = next(lines)) != EOF) {
            line = line.trim();
            try {
                command(line);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            settle();
        }
    }

    private static final String EOF = new String("EOF");

    /** Prints what LOG_TAGS logged since the last call, one line each. */
    private void printLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logged < logs.size(); logged++) {
            ShadowLog.LogItem item = logs.get(logged);
            String thrown = item.throwable != null ? item.throwable.getMessage() : null;
            if (LOG_TAGS.contains(item.tag)) {
                System.out.println("log " + item.tag + " " + item.msg.replace('\n', ' ') + (thrown != null && !item.msg.contains(thrown) ? " " + thrown : ""));
            }
        }
    }

    /** The next typed line; until it comes, time passes for the app. */
    private String next(BlockingQueue<String> lines) throws Exception {
        String line;
        while ((line = lines.poll()) == null) {
            if (stack.isEmpty()) {
                return EOF;
            }
            pass();
        }
        return line;
    }

    /** Lets 20 ms of real time pass, and the same on the app's clock. */
    private void pass() throws Exception {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        settle();
    }

    private Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    private void command(String line) throws Exception {
        String[] p = line.split(" ", 3);
        String last = line.substring(line.lastIndexOf(' ') + 1);
        Intent request = shownRequest;
        Dialog dialog = shownDialog();
        switch (p[0]) {
            case "":
                return;
            case "push":
                // A Firebase message arrives: push KEY=VALUE ... (gcm.notification.title/body for its notification).
                Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
                for (String kv : line.substring(4).trim().split(" ")) {
                    String[] a = kv.split("=", 2);
                    message.putExtra(a[0], a.length > 1 ? a[1] : "");
                }
                Robolectric.buildService(TexasFCMService.class, message).create().startCommand(0, 1);
                return;
            case "notifications":
                for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
                    System.out.println("notification " + n.getId() + " " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                            + ": " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
                }
                return;
            case "open":
                // The user taps notification ID.
                ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
                launch(shadowOf(nm.getNotification(Integer.parseInt(p[1])).contentIntent).getSavedIntent(), null, -1);
                return;
            case "alarm":
                // The next alarm goes off.
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                alarms.fireAlarm(alarms.peekNextScheduledAlarm());
                return;
            case "answer":
                // The outside app (gallery, camera) returns the picture at PATH; a gallery as its content uri.
                Robolectric.setupContentProvider(Gallery.class, "gallery");
                Intent picked = MediaStore.ACTION_IMAGE_CAPTURE.equals(outside.getAction())
                        ? new Intent().putExtra("data", BitmapFactory.decodeFile(p[1]))
                        : new Intent().setData(Uri.fromFile(new File(p[1]).getAbsoluteFile()).buildUpon().scheme("content").authority("gallery").build());
                shadowOf(outsideCaller).receiveResult(outside, Activity.RESULT_OK, picked);
                outside = null;
                return;
            case "wait":
                long until = System.currentTimeMillis() + Long.parseLong(p[1]);
                while (System.currentTimeMillis() < until && !stack.isEmpty()) {
                    pass();
                }
                return;
            case "screen":
                if (request != null) {
                    System.out.println("permission " + String.join(",", request.getStringArrayExtra(NAMES)) + " #allow #deny");
                } else if (popup() != null) {
                    print(popup(), "popup ");
                } else if (dialog != null) {
                    print(dialog.getWindow().getDecorView(), "dialog ");
                } else {
                    print(top().findViewById(android.R.id.content), top().getClass().getSimpleName() + " ");
                }
                return;
            case "back":
                if (request != null) {
                    answer(request, false);
                } else if (outside != null) {
                    // The outside app closes without a result.
                    shadowOf(outsideCaller).receiveResult(outside, Activity.RESULT_CANCELED, null);
                    outside = null;
                } else {
                    backKey(popup() != null ? popup() : (dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView());
                }
                return;
            case "network":
                network(p[1]);
                return;
            case "battery":
                battery(Integer.parseInt(p[1]), p.length > 2 && "charging".equals(p[2]));
                return;
            case "tap":
                if (request != null) {
                    answer(request, "allow".equals(p[1]));
                } else {
                    tap(line.substring(4), dialog);
                }
                return;
            case "type":
                ((EditText) find(p[1], dialog)).setText(p.length > 2 ? p[2] : "");
                return;
            case "long":
                hold(find(line.substring(5), dialog), ViewConfiguration.getLongPressTimeout() + 100);
                return;
            case "hold":
                // hold NAME MS; in these three the name may hold spaces, the value is the last word.
                hold(find(named(line), dialog), Long.parseLong(last));
                return;
            case "set":
                // set NAME VALUE: a rating bar's stars, the item of a spinner.
                View control = find(named(line), dialog);
                if (control instanceof RatingBar) {
                    ((RatingBar) control).setRating(Float.parseFloat(last));
                } else {
                    ((AdapterView<?>) control).setSelection(Integer.parseInt(last));
                }
                return;
            case "scroll":
                // scroll NAME top|end
                scroll((AbsListView) find(named(line), dialog), "top".equals(last));
                return;
            default:
                Cocos2dxLuaJavaBridge.callLua2Java(p[0], Integer.parseInt(p[1]), p.length > 2 ? p[2] : "");
        }
    }

    private static String named(String line) {
        return line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
    }

    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /** The back key, pressed and released, goes to the window as a device sends it. */
    private void backKey(View decor) {
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The battery state, sent sticky as the system does: a receiver registered later gets it at once. */
    private void battery(int level, boolean charging) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** The active network becomes wifi, mobile or none, and the system tells the apps. */
    @SuppressWarnings("deprecation")
    private void network(String type) {
        int t = "wifi".equals(type) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo("none".equals(type) ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, t, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void answer(Intent request, boolean allow) {
        String[] names = request.getStringArrayExtra(NAMES);
        int[] results = new int[names.length];
        if (allow) {
            shadowOf(app).grantPermissions(names);
        }
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shownRequest = null;
        shadowOf(requester).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private Dialog shownDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private View find(String name, Dialog dialog) {
        View root = popup() != null ? popup() : dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        View v = find(root, name);
        if (v == null) {
            throw new IllegalArgumentException("no view " + name);
        }
        return v;
    }

    /** The link find last named by its words, else null. */
    private ClickableSpan link;

    /**
     * The shown view NAME: its id, the text it shows, its class, or words of a link in its text;
     * ROW:NAME is NAME in that row of a list (ROW: the row itself), as screen prints them.
     */
    private View find(View v, String name) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (name.equals(idName(v)) || name.equals(v.getClass().getSimpleName()) || v instanceof TextView
                && (name.equals(((TextView) v).getText().toString()) || (link = link((TextView) v, name)) != null)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View child = ((ViewGroup) v).getChildAt(i);
            String row = v instanceof AbsListView ? ((AbsListView) v).getFirstVisiblePosition() + i + ":" : null;
            View found = row != null && name.startsWith(row) ? (name.equals(row) ? child : find(child, name.substring(row.length())))
                    : find(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ClickableSpan link(TextView v, String words) {
        CharSequence t = v.getText();
        for (ClickableSpan c : t instanceof Spanned ? ((Spanned) t).getSpans(0, t.length(), ClickableSpan.class) : new ClickableSpan[0]) {
            if (words.equals(t.subSequence(((Spanned) t).getSpanStart(c), ((Spanned) t).getSpanEnd(c)).toString())) {
                return c;
            }
        }
        return null;
    }

    /** The popup window in front, if one is. */
    private static View popup() {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        View last = windows.isEmpty() ? null : windows.get(windows.size() - 1);
        return last != null && last.getClass().getSimpleName().equals("PopupDecorView") ? last : null;
    }

    /**
     * A finger's tap on NAME: a link is clicked; else the nearest clickable view takes it, or the
     * list of a row makes its row click; a disabled view takes nothing. A tap beside a popup closes it.
     */
    private void tap(String name, Dialog dialog) {
        View popup = popup();
        if (popup != null && find(popup, name) == null) {
            popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
            return;
        }
        link = null;
        View v = find(name, dialog);
        if (link != null) {
            link.onClick(v);
            return;
        }
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (!v.isClickable() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int row = list.getPositionForView(v);
            list.performItemClick(v, row, list.getItemIdAtPosition(row));
        } else if (v.isEnabled()) {
            v.performClick();
        }
    }

    /** A finger presses the view, stays MS while time passes for the app, and lifts. */
    private void hold(View v, long ms) throws Exception {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        command("wait " + ms);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** A finger drags the list to its top or end and lets go. */
    private void scroll(AbsListView list, boolean top) throws Exception {
        ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
                ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL));
        list.setSelection(top ? 0 : list.getCount() - 1);
        pass();
        ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
                ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
    }

    private String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** One line per shown view: class, #id, text. */
    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(v);
        boolean plain = id == null && !(v instanceof TextView);
        if (!plain || !(v instanceof ViewGroup)) {
            String s = indent + v.getClass().getSimpleName() + (id != null ? " #" + id : "") + (v.isEnabled() ? "" : " disabled");
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                s += " \"" + t.getText() + "\"" + (t.getText().length() == 0 && t.getHint() != null ? " hint \"" + t.getHint() + "\"" : "");
            }
            if (v instanceof RatingBar) {
                s += " " + ((RatingBar) v).getRating();
            }
            for (int i = 0; v instanceof AbsSpinner && i < ((AbsSpinner) v).getCount(); i++) {
                s += " " + i + "=\"" + ((AbsSpinner) v).getItemAtPosition(i) + "\"";
            }
            System.out.println(s);
            indent = indent + "  ";
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // The rows of a list are told apart by their number: ROW:
                print(((ViewGroup) v).getChildAt(i), v instanceof AbsListView ? indent + (((AbsListView) v).getFirstVisiblePosition() + i) + ":" : indent);
            }
        }
    }

    /** Runs what is due, then handles what the app asked for, until nothing is left. */
    private void settle() throws Exception {
        boolean busy = true;
        while (busy && !stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null && toast != shownToast) {
                shownToast = toast;
                System.out.println("toast " + (toast.getView() != null ? texts(toast.getView()) : ShadowToast.getTextOfLatestToast()));
            }
            Map<String, Integer> codes = new HashMap<String, Integer>();
            ShadowActivity.IntentForResult fr;
            while ((fr = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                codes.put(fr.intent.toUri(0), fr.requestCode);
            }
            List<Intent> started = new ArrayList<Intent>();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                started.add(0, intent);
            }
            for (Intent i : started) {
                Integer code = codes.get(i.toUri(0));
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
                    shownRequest = i;
                    requester = top();
                    System.out.println("permission request " + String.join(",", i.getStringArrayExtra(NAMES)) + " (tap allow / tap deny)");
                } else {
                    launch(i, top(), code == null ? -1 : code);
                }
                busy = true;
            }
            if (top().isFinishing()) {
                finishTop();
                busy = true;
            }
        }
        printLogs();
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
            System.out.println("process killed");
            stack.clear();
        }
    }

    private String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, Activity caller, int requestCode) throws Exception {
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        String cls = intent.getComponent() != null ? intent.getComponent().getClassName()
                : ri != null && app.getPackageName().equals(ri.activityInfo.packageName) ? ri.activityInfo.name : null;
        if (cls == null || intent.getComponent() != null && !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            System.out.println("outside app " + intent.toUri(0));
            if (caller != null && requestCode >= 0) {
                outside = intent;
                outsideCaller = caller;
            }
            return;
        }
        System.out.println("start " + intent.toUri(0));
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).controller.get().getClass().getName().equals(cls)) {
                // Brought to front with the new intent, the activities above it closed.
                while (stack.size() > i + 1) {
                    top().finish();
                    finishTop();
                }
                stack.get(i).controller.pause().newIntent(intent).resume();
                return;
            }
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        Frame f = new Frame();
        f.caller = caller;
        f.requestCode = requestCode;
        f.controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(cls), intent);
        stack.add(f);
        f.controller.setup();
    }

    private void finishTop() throws Exception {
        Frame f = stack.remove(stack.size() - 1);
        Activity done = f.controller.get();
        f.controller.pause().stop().destroy();
        System.out.println("finished " + done.getClass().getSimpleName());
        if (f.caller != null && f.requestCode >= 0) {
            shadowOf(f.caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
        if (!stack.isEmpty() && !ShadowProcess.wasKilled(android.os.Process.myPid())) {
            stack.get(stack.size() - 1).controller.restart().resume();
        }
    }

    /** The gallery's provider: content://gallery/PATH is the file at PATH, with its name as display name. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {1, uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The microphone: when recording stops, the file the app set holds an AMR-NB recording of the time it ran. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            // "#!AMR\n", then a frame per 20 ms: header byte 4 (mode 4.75 kbit/s, quality good) and 12 bytes.
            byte[] amr = Arrays.copyOf("#!AMR\n".getBytes(), 6 + (int) (SystemClock.uptimeMillis() - started) / 20 * 13);
            for (int i = 6; i < amr.length; i += 13) {
                amr[i] = 4;
            }
            try {
                Files.write(new File(getOutputPath()).toPath(), amr);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
