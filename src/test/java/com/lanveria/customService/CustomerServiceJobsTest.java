/*
 * Robolectric tests that run the customer-service chat end to end. Each test starts a
 * CustomerServiceServer on loopback and sets a plain game activity as the app context. Lua then
 * opens the chat through the bridge, and the test launches the VipChatActivity that this started.
 * The test drives that screen and checks what the server recorded under the room's key. tearDown
 * destroys the screen, clears the ConversationClient singleton and stops the server, so no
 * connection state carries over between tests.
 */
package com.lanveria.customService;

import static com.lanveria.customer.service.activity.ChatJobsBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.VipChatActivity;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.main.ChatAdapter;
import com.lanveria.customer.service.main.ConversationClient;
import com.lanveria.customer.service.main.ConversationClient.ConnectionState;
import com.lanveria.customer.service.server.CustomerServiceServer;
import com.lanveria.context.ContextManager;
import com.lanveria.luaCall.LuaCall;
import com.lanveria.push.LuaReplies;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The chat jobs as a user runs them: the game's Lua asks for the chat (openFeedbackCustomerService
 * through the Lua bridge), and the chat screen talks to the customer-service stand-in on free
 * loopback ports.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceJobsTest {

    /**
     * Matches the gameId, siteId and stationId that room() sends (7, 1 and 42). The server lookups
     * below use it to find this client's records.
     */
    private static final String KEY = "7/1/42";

    private CustomerServiceServer server;
    private ActivityController<VipChatActivity> controller;
    private VipChatActivity activity;
    private Activity game;

    /** The game's side as its activity leaves it: the current activity and the Lua handler. */
    @Before
    public void setUp() throws Exception {
        server = new CustomerServiceServer();
        // Port 0 for both lets the system pick free ports. The tests read the actual ports back
        // with getMqttPort and getHttpPort.
        server.start(0, 0);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The game activity must be the context before any bridge call, because the chat screen is
        // started from it and shadowOf(game) is where the test finds the started intent.
        ContextManager.getInstance().setContext(game);
        LuaCall.getInstance().init();
    }

    @After
    public void tearDown() {
        // controller is set only once a test has opened the chat.
        // luaGetsTheServersOfflineMessageCount never opens it.
        if (controller != null) controller.pause().stop().destroy();
        ConversationClient.clearInstance();
        server.stop();
    }

    private String room(int mqttPort) {
        return room(mqttPort, "");
    }

    private String room(int mqttPort, String avatar) {
        // Builds the room JSON Lua would pass, with ports as strings. avatarUri defaults to "",
        // which means no avatar.
        return "{\"avatarUri\":\"" + avatar + "\",\"host\":\"127.0.0.1\",\"port\":\"" + mqttPort + "\",\"httpPort\":\"" + server.getHttpPort()
                + "\",\"gameId\":\"7\",\"siteId\":\"1\",\"stationId\":\"42\",\"role\":\"1\",\"nickname\":\"Ann\"}";
    }

    private void open(int mqttPort) throws Exception {
        open(room(mqttPort));
    }

    /** Lua opens the chat, and the screen it starts is launched. */
    private void open(String room) throws Exception {
        // The chat is opened by name through the bridge rather than directly. The test then checks
        // that the intent it produced targets VipChatActivity before launching it.
        Cocos2dxLuaJavaBridge.callLua2Java("openFeedbackCustomerService", 1, room);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(VipChatActivity.class.getName(), started.getComponent().getClassName());
        // setup drives the screen through create, start and resume, which starts the connection.
        controller = Robolectric.buildActivity(VipChatActivity.class, started).setup();
        activity = controller.get();
    }

    private void waitForSession() throws Exception {
        // SESSION follows login and chat-ready, the order checked by the first test.
        waitFor("session", () -> ConversationClient.getInstance().getState() == ConnectionState.SESSION);
    }

    private List<String> rows(MqttMessage.Type type, MqttMessage.Direct direct) {
        List<String> texts = new ArrayList<String>();
        // Iterates over a copy because rows can be added from the client's threads while the loop
        // runs.
        for (MqttMessage m : new ArrayList<MqttMessage>(activity.getChatAdapter().getMessages())) {
            if (m.getType() == type && m.direct == direct) texts.add(m.getTextMessageBody());
        }
        return texts;
    }

    private boolean hint(int resId, Object... args) {
        // Hints appear as SEND rows of type HINT. The resource is formatted with args, so a
        // service name such as "Service 101" must match exactly.
        return rows(MqttMessage.Type.HINT, MqttMessage.Direct.SEND).contains(activity.getString(resId, args));
    }

    private MqttMessage send(String text) {
        ((EditText) activity.findViewById(R.id.lanveria_kefu_chat_input)).setText(text);
        activity.findViewById(R.id.lanveria_kefu_chat_send).performClick();
        List<MqttMessage> all = activity.getChatAdapter().getMessages();
        // Returns the last row, which is the message just added, so a caller can watch its status
        // change.
        return all.get(all.size() - 1);
    }

    private long received(String text) {
        for (MqttMessage m : new ArrayList<MqttMessage>(activity.getChatAdapter().getMessages())) {
            // Returns the row's pull time, which the ack checks compare against. -1 means the text
            // has not arrived, so callers test for a value above 0.
            if (m.direct == MqttMessage.Direct.RECEIVE && text.equals(m.getTextMessageBody())) return m.getPullmsgTime();
        }
        return -1;
    }

    private int logins() {
        // Counts this room's "login" events, which tells a relogin apart from a plain reconnect.
        return Collections.frequency(server.events(KEY), "login");
    }

    @Test
    public void openingTheChatLogsInAndReachesTheSession() throws Exception {
        open(server.getMqttPort());
        waitForSession();
        waitFor("service hint", () -> hint(R.string.lanveria_kefu_hint_tips_str, "Service 101"));
        // The exact list shows that a login and one chat-ready happened, in that order, and
        // nothing more.
        assertEquals(Arrays.asList("login", "chatready"), server.events(KEY));
        assertTrue(server.session(KEY).clientInfo.contains("\"deviceType\":\"Android\""));
    }

    @Test
    public void aLocalAvatarIsUploadedAndItsAddressSentWithChatReady() throws Exception {
        File avatar = new File(game.getFilesDir(), "me.png");
        FileOutputStream out = new FileOutputStream(avatar);
        out.write("my face".getBytes("UTF-8"));
        out.close();
        open(room(server.getMqttPort(), avatar.getAbsolutePath()));
        waitForSession();
        String uri = new JSONObject(server.session(KEY).clientInfo).getString("avatarUri");
        // The uploaded avatar's address points at the server's HTTP file endpoint, and fetching it
        // must return the bytes written above.
        assertTrue(uri, uri.startsWith("http://127.0.0.1:" + server.getHttpPort() + "/file/"));
        InputStream in = new URL(uri).openStream();
        assertEquals("my face", new String(in.readAllBytes(), "UTF-8"));
        in.close();
    }

    @Test
    public void anAvatarThatCannotBeUploadedIsLeftOutOfChatReady() throws Exception {
        File avatar = new File(game.getFilesDir(), "me.png");
        new FileOutputStream(avatar).close();
        // Binding and then closing a socket yields a port with nothing listening on it, so the
        // avatar upload fails to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        open(room(server.getMqttPort(), avatar.getAbsolutePath()).replace("\"httpPort\":\"" + server.getHttpPort(),
                "\"httpPort\":\"" + closed.getLocalPort()));
        waitForSession();
        // The chat still reaches SESSION, and the failed upload leaves avatarUri empty instead of
        // holding the local path.
        assertEquals("", new JSONObject(server.session(KEY).clientInfo).getString("avatarUri"));
    }

    @Test
    public void aTextIsSentAndTheReplyShownAndAcked() throws Exception {
        open(server.getMqttPort());
        waitForSession();
        final MqttMessage row = send("hello there");
        // The server echoes each text with a word count. "hello there" has 2 words.
        final String reply = "You wrote \"hello there\" (2 words)";
        waitFor("reply", () -> received(reply) > 0);
        waitFor("sent status", () -> row.status == MqttMessage.Status.SUCCESS);
        // A live reply is acked alone, as a one-element list holding its pull time.
        waitFor("ack", () -> server.acks(KEY).contains(Collections.singletonList(received(reply))));
        assertTrue(server.events(KEY).contains("chat:hello there"));
        // a long press on the reply copies its text
        ChatAdapter adapter = activity.getChatAdapter();
        int at = 0;
        while (!reply.equals(adapter.getMessages().get(at).getTextMessageBody())) at++;
        adapter.getView(at, null, activity.getListView()).findViewById(R.id.tv_chatcontent).performLongClick();
        // The long press opens a popup whose copy item puts the row text on the clipboard.
        shadowOf(game.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(reply, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void offlineMessagesArriveAfterLoginAndAreAckedInOneBatch() throws Exception {
        // Messages sent before the client connects are held by the server and delivered after
        // login. The returned values are what the batch ack must list.
        long first = server.say(KEY, "your refund is on its way");
        long second = server.say(KEY, "anything else?");
        open(server.getMqttPort());
        waitForSession();
        List<String> texts = rows(MqttMessage.Type.TXT, MqttMessage.Direct.RECEIVE);
        assertEquals(Arrays.asList("your refund is on its way", "anything else?"), texts);
        assertTrue(hint(R.string.lanveria_kefu_hint_tips_after_offmsg));
        // the batch goes with the first live message
        send("no, thanks");
        // Both held messages are acked together with the first live message, after which the
        // server holds none.
        waitFor("batch ack", () -> server.acks(KEY).contains(Arrays.asList(first, second)));
        assertEquals(0, server.heldCount(KEY));
    }

    @Test
    public void theServiceEndsTheSessionAndNoReloginFollows() throws Exception {
        open(server.getMqttPort());
        waitForSession();
        server.endSession(KEY, 1);
        waitFor("end hint", () -> hint(R.string.lanveria_kefu_hint_end_tips_str, "Service 101"));
        assertEquals(ConnectionState.FINSHED, ConversationClient.getInstance().getState());
        assertFalse(activity.findViewById(R.id.lanveria_kefu_chat_send).isEnabled());
        server.dropClient(KEY);
        // The dropped client reconnects at the transport level, but a finished session must not
        // trigger a new login.
        waitFor("reconnected", () -> ConversationClient.getInstance().getState() == ConnectionState.CONNECTED);
        // Lets 1 s of real time and 1 s of main-looper time pass, so a late relogin would have
        // shown up in the count.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(1, logins());
    }

    @Test
    public void aShiftMovesTheChatAndAServiceLogoutIsShown() throws Exception {
        open(server.getMqttPort());
        waitForSession();
        server.shiftSession(KEY, "kefu/0/102");
        // After the shift, a hint names the new agent, and the session is reached again before
        // sending.
        waitFor("new agent", () -> hint(R.string.lanveria_kefu_hint_tips_str, "Service 102"));
        waitForSession();
        send("still there?");
        waitFor("reply from the new agent", () -> received("You wrote \"still there?\" (2 words)") > 0);
        // The reply above came through the new agent, and the server's session now records it.
        assertEquals("kefu/0/102", server.session(KEY).agent);
        assertTrue(server.events(KEY).contains("shift"));
        server.logoutService(KEY, 3);
        waitFor("logout hint", () -> hint(R.string.lanveria_kefu_hint_logout_tips_str));
    }

    @Test
    public void aDroppedConnectionIsReportedAndReconnects() throws Exception {
        open(server.getMqttPort());
        waitForSession();
        server.dropClient(KEY);
        // A plain drop shows the reconnecting hint and leads to a second login.
        waitFor("reconnecting hint", () -> hint(R.string.lanveria_kefu_reconnecting));
        waitFor("relogin", () -> logins() == 2);
        waitForSession();
        send("back again");
        waitFor("reply", () -> received("You wrote \"back again\" (2 words)") > 0);
    }

    @Test
    public void aDropWhileTheDeviceIsOfflineIsReportedWithoutReconnecting() throws Exception {
        open(server.getMqttPort());
        waitForSession();
        // A null active network makes the device appear offline to the chat screen.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        server.dropClient(KEY);
        String failed = activity.getString(R.string.lanveria_kefu_connect_failed) + " "
                + activity.getString(R.string.lanveria_kefu_reconnect_message);
        // The failure hint is the two strings joined by a space. There is no reconnecting hint and
        // no second login.
        waitFor("failure hint", () -> rows(MqttMessage.Type.HINT, MqttMessage.Direct.SEND).contains(failed));
        assertFalse(hint(R.string.lanveria_kefu_reconnecting));
        assertEquals(1, logins());
    }

    @Test
    public void luaGetsTheServersOfflineMessageCount() throws Exception {
        server.say(KEY, "your refund is on its way");
        server.say(KEY, "anything else?");
        // Calls the Lua-facing getOfflineMsgNum with reply id 9 and reads the reply stored for
        // that id. "2" matches the two held messages.
        LuaReplies.lua("getOfflineMsgNum", 9, room(server.getMqttPort()));
        assertEquals("2", LuaReplies.reply(9));
    }
}
