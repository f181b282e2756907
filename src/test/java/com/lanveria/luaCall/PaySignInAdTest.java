package com.lanveria.luaCall;

import static com.lanveria.push.LuaReplies.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.lanveria.ad.AdmobileManager;
import com.lanveria.push.LuaReplies;
import com.lanveria.texas.poker.login.PokerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Purchases, sign-in, Firebase and ad events, called through the engine's Lua entry. */
@RunWith(RobolectricTestRunner.class)
public class PaySignInAdTest {
    /**
     * Log tag of AppsFlyer, whose debug lines appsFlyerEvents filters for the events it was given.
     */
    private static final String AF = "AppsFlyer_6.12.2";
    /**
     * Log tag of the Facebook app-events logger; await counts its lines and messages reads them.
     */
    private static final String FB = "AppEventsLogger";
    /**
     * The running game, kept so loginPage and pageResult can read the activities it started for a
     * result and deliver results back to it.
     */
    private ActivityController<PokerActivity> controller;

    @Before
    public void start() {
        // LuaReplies.start captures standard output and error, builds the activity and idles the
        // main looper; every lua call in a test depends on this having run first.
        controller = LuaReplies.start();
    }

    @After
    public void stop() {
        // Destroys the game unless it already destroyed itself, so the next test starts from a new
        // activity.
        LuaReplies.stop();
    }

    /** The reply of a call answered as failed (3) on its key; the message is the provider's. */
    private void assertFailed(int key, String reply) throws Exception {
        // The reply must begin with the key, a space and a brace, for example "4 {" for key 4; the
        // reply is the failure message, so a mismatch shows what came back.
        assertTrue(reply, reply.startsWith(key + " {"));
        // Everything after the first space is parsed as the JSON payload; a result of 3 marks the
        // call as failed.
        assertEquals(3, new JSONObject(reply.substring(reply.indexOf(' ') + 1)).getInt("result"));
    }

    @Test
    public void payIsAnsweredUnpaidAndAMalformedOrderOnlyLogged() throws Exception {
        // Loads the text shown when checkout payment fails; the toast checked after the pay call
        // shows exactly this value.
        lua("initString", 1, "{\"sorry_checkoutpay\":\"Payment unavailable\"}");
        // The reply echoes payMoney and currencyCode, renames order to orderId, and adds result 3
        // and payType checkout; productID and uid do not appear in it.
        assertEquals("7 {\"result\":3,\"payMoney\":\"1.99\",\"currencyCode\":\"USD\",\"payType\":\"checkout\",\"orderId\":\"o1\"}",
                lua("pay", 7, "{\"order\":\"o1\",\"productID\":\"chips_100\",\"payMoney\":\"1.99\",\"currencyCode\":\"USD\",\"uid\":\"5\"}"));
        assertEquals("Payment unavailable", ShadowToast.getTextOfLatestToast());
        // Params that are not JSON produce no reply at all; the JSONException only reaches
        // standard error, which errors() reads for this call.
        assertEquals("", lua("pay", 8, "order o2"));
        assertTrue(LuaReplies.errors(), LuaReplies.errors().startsWith("org.json.JSONException"));
    }

    @Test
    public void unpaidClientDeliversAndConsumesNothing() throws Exception {
        // The connection started with the game (checkPhonePermissionAndInit) finds no store.
        lua("checkPhonePermissionAndInit", 1, "");
        // signedData is itself a JSON string, escaped inside the outer object, holding the store
        // order id and purchase token.
        String purchase = "{\"signedData\":\"{\\\"orderId\\\":\\\"GPA.1\\\",\\\"purchaseToken\\\":\\\"t1\\\"}\",\"signature\":\"s1\"}";
        // With no store connection, consuming prints no reply and logs no error.
        assertEquals("", lua("consumeOrder", 2, purchase));
        assertEquals("", LuaReplies.errors());
        // Delivering delayed goods likewise sends nothing and logs nothing.
        assertEquals("", lua("delayDeliverGoods", 3, ""));
        assertEquals("", LuaReplies.errors());
    }

    @Test
    public void facebookAnswersOnTheKeyAndLogoutSilently() throws Exception {
        // With no current access token, login is answered as failed on key 1.
        assertFailed(1, lua("onFBLogin", 1, "{}"));
        // Once a token is set, the next login succeeds and returns that token and its user id.
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "42"));
        assertEquals("2 {\"result\":1,\"token\":\"tok\",\"userId\":\"42\"}", lua("onFBLogin", 2, "{}"));
        // Logout prints no reply, but it clears the current token, as the next line checks.
        assertEquals("", lua("onFBLogout", 3, ""));
        assertEquals(null, AccessToken.getCurrentAccessToken());
        assertFailed(4, lua("onFBShare", 4, "{\"url\":\"https://example.org\"}"));
        assertFailed(5, lua("onFBInvite", 5, "{\"message\":\"Play!\"}"));
    }

    @Test
    public void lineOkAndVkAnswerOnTheKey() throws Exception {
        // Each LINE call answers as failed on its own key.
        assertFailed(1, lua("lineLogin", 1, "{}"));
        assertFailed(2, lua("lineLogout", 2, "{}"));
        assertFailed(3, lua("lineShare", 3, "{\"text\":\"hi\"}"));
        // OK's and VK's login pages: back (OK's asks first), or the redirect that carries the token.
        Activity ok = loginPage("loginWithOK", 4);
        // The back key on OK's page opens a confirmation dialog; clicking its negative button
        // closes the page as canceled, and the game reports result 2 with the SDK's message.
        ok.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("4 {\"result\":2,\"msg\":\"Authorization was canceled\"}", pageResult(ok));
        Activity vk = loginPage("loginWithVK", 5);
        // VK's page closes on back without asking, and the game reports result 2 with code 1.
        vk.onBackPressed();
        assertEquals("5 {\"result\":2,\"code\":1}", pageResult(vk));
        // The access token rides in the redirect's fragment; the game replies with result 1 and
        // that token.
        assertEquals("6 {\"result\":1,\"token\":\"t1\"}", redirect("loginWithOK", 6, ru.ok.android.sdk.R.id.web_view,
                "okauth://ok000000000#access_token=t1&session_secret_key=s1"));
        // VK's reply also carries user_id from the redirect, sent as a number.
        assertEquals("7 {\"result\":1,\"token\":\"t2\",\"userId\":7}", redirect("loginWithVK", 7, com.vk.api.sdk.R.id.webView,
                "https://oauth.vk.com/blank.html#access_token=t2&user_id=7"));
    }

    /** Starts a sign-in and opens the SDK login page it asked for. */
    private Activity loginPage(String method, int key) throws Exception {
        // A login call prints nothing at once; its answer only comes once the page's result is
        // delivered.
        assertEquals("", lua(method, key, ""));
        // peek leaves the request queued, so pageResult can later take the same intent as the
        // request being answered.
        Intent page = shadowOf(controller.get()).peekNextStartedActivityForResult().intent;
        // Builds and sets up the activity class named by the intent's component, passing it the
        // intent the game started.
        return Robolectric.buildActivity(Class.forName(page.getComponent().getClassName()).asSubclass(Activity.class), page).setup().get();
    }

    /** Hands the finished page's result to the game, as the system does, and returns the reply. */
    private String pageResult(Activity page) {
        // Runs the work the page posted first, so its result code and data are final before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent,
                shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // Runs again so the reply the game posts after receiving the result is printed before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // printed holds everything written since the last lua call cleared it, which includes the
        // reply produced by this delivery.
        return LuaReplies.printed();
    }

    /**
     * Opens the login page and passes url to its WebView client's shouldOverrideUrlLoading, as if
     * the page had navigated there, then returns the game's reply.
     */
    private String redirect(String method, int key, int webView, String url) throws Exception {
        Activity page = loginPage(method, key);
        WebView view = page.findViewById(webView);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        return pageResult(page);
    }

    @Test
    public void firebaseJobsReachTheirSdkWithTheValuesGiven() throws Exception {
        // Clears the captured logs so messages sees only the lines produced by the five calls
        // below.
        ShadowLog.clear();
        lua("setFireBaseUserId", 1, "u42");
        lua("reportFireBaseUserEvent", 1, "level_up");
        lua("reportFireBaseCrash", 1, "main.lua:3: nil value");
        lua("recordFirebaseLog", 1, "entered table 9");
        lua("initCrashlyticsCustomKey", 1, "{\"table\":9}");
        // The event line carries the user id set by the first call, so the order of these calls
        // matters.
        assertEquals("[setUserId u42, logEvent level_up null user u42]", messages("FirebaseAnalytics").toString());
        List<ShadowLog.LogItem> crash = ShadowLog.getLogsForTag("FirebaseCrashlytics");
        // The crash text becomes an exception prefixed "Lua crash: "; it is the second Crashlytics
        // line, after setUserId.
        assertEquals("Lua crash: main.lua:3: nil value", crash.get(1).throwable.getMessage());
        // Each entry of the JSON object becomes a setCustomKey line of the form name=value, for
        // example table=9.
        assertEquals("[setUserId u42, recordException user u42 keys {}, log entered table 9, setCustomKey table=9]",
                messages("FirebaseCrashlytics").toString());
    }

    @Test
    public void eachAdEventReachesBothTrackersUnlessARequiredFieldIsMissing() throws Exception {
        // The game kills its process when its activity is destroyed, which also ends the ad pool;
        // earlier tests' activities have ended it here, so a new process's manager is used.
        Field manager = AdmobileManager.class.getDeclaredField("admobileManager");
        // Setting the static field to null by reflection drops the manager that earlier tests left
        // behind.
        manager.setAccessible(true);
        manager.set(null, null);
        // Clears the logs so await counts only this test's tracker lines.
        ShadowLog.clear();
        // await below blocks until the first Facebook line (setUserID 12 in the expected list)
        // appears, before the rest of the events are sent.
        lua("pushAdEvent", 1, "{\"mtype\":101,\"uid\":12}");
        await(FB, 1);
        // The first two miss a required field (orderId, uid) and dispatch nothing.
        String[] events = {"4,\"currencyCode\":\"USD\",\"pay_money\":\"1.5\"", "2,\"gameId\":7", "1", "2,\"gameId\":7", "3",
                "4,\"currencyCode\":\"USD\",\"pay_money\":\"1.5\",\"orderId\":\"o9\"", "5,\"recall_extra\":\"mail\"", "6,\"gameTime\":30",
                "7,\"eventName\":\"lv\",\"params\":{\"a\":1}", "8", "9"};
        // Each entry is wrapped as {"mtype":...}, and every entry except index 1 gets
        // ",\"uid\":12" appended, so index 1 becomes {"mtype":2,"gameId":7} with no uid, while
        // index 0 has no orderId.
        for (int i = 0; i < events.length; i++) {
            lua("pushAdEvent", 1, "{\"mtype\":" + events[i] + (i == 1 ? "}" : ",\"uid\":12}"));
        }
        // Ten Facebook lines are expected: setUserID plus the nine events that were dispatched.
        await(FB, 10);
        // Every Facebook event line begins with this app-and-user prefix.
        String app = "app 000000000000000 user 12 ";
        // Both sides are sorted because the trackers log from other threads in no fixed order.
        assertEquals(sorted("setUserID 12", app + "event fb_mobile_complete_registration null", app + "event login null",
                app + "event play null", app + "purchase 1.5 USD Bundle[{orderId=o9, uid=12}]", app + "event recall null",
                app + "event logout Bundle[{gameTime=30, uid=12}]", app + "event ad_lv null", app + "event play_10_round null",
                app + "event play_5_round null"), sorted(messages(FB).toArray(new String[0])));
        // Polls for up to 200 × 50 ms = 10 s until nine AppsFlyer events have been logged.
        for (int i = 0; i < 200 && appsFlyerEvents().size() < 9; i++) {
            Thread.sleep(50);
        }
        // AppsFlyer's debug log names each event it was given.
        assertEquals(sorted("af_complete_registration", "af_login", "play", "af_purchase", "af_re_engage", "logout", "lv",
                "play_10_round", "play_5_round"), sorted(appsFlyerEvents().toArray(new String[0])));
    }

    private List<String> appsFlyerEvents() {
        List<String> events = new ArrayList<String>();
        for (String m : messages(AF)) {
            if (m.startsWith("******* sendTrackingWithEvent: ") && !m.endsWith("Launch")) {
                // 31 is the length of the "******* sendTrackingWithEvent: " prefix, so only the
                // event name remains; Launch lines are skipped above.
                events.add(m.substring(31));
            }
        }
        return events;
    }

    private void await(String tag, int count) throws InterruptedException {
        // Polls for up to 200 × 50 ms = 10 s until tag has count lines, then always sleeps 200 ms
        // more, so that lines beyond the expected count would also be logged and show up in the
        // comparison.
        for (int i = 0; i < 200 && ShadowLog.getLogsForTag(tag).size() < count; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    private List<String> sorted(String... items) {
        // Copies the array so that sorting does not reorder the varargs array the caller passed.
        List<String> list = new ArrayList<String>(Arrays.asList(items));
        Collections.sort(list);
        return list;
    }

    /**
     * Message texts of tag's log lines, in the order they were logged.
     */
    private List<String> messages(String tag) {
        List<String> list = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            list.add(item.msg);
        }
        return list;
    }
}
