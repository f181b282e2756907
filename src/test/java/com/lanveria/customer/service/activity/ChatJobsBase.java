/*
 * Sets up each chat test's fixture. Before every test it starts a CustomerServiceServer on ports
 * the system picks, points Constant at its HTTP port, opens VipChatActivity with the bundle a game
 * supplies, and waits for the SESSION state. After every test it destroys the activity, clears the
 * ConversationClient singleton and stops the server, in that order, so the next test starts with a
 * fresh client. The static helpers textOf, waitFor, chat and call are also used by classes that do
 * not extend this one. waitFor advances the main looper between polls, so work posted to the main
 * thread by the network threads runs while a test waits.
 */
package com.lanveria.customer.service.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.ConversationClient;
import com.lanveria.customer.service.main.ConversationClient.ConnectionState;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.server.CustomerServiceServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import okhttp3.Call;

/**
 * The chat screen opened as the game opens it, against the customer-service stand-in on free
 * loopback ports, up to an open session.
 */
public abstract class ChatJobsBase {

    /**
     * The gameId, siteId and stationId that chat puts in the bundle, joined with "/". Tests use it
     * to address this client's session on the server.
     */
    protected static final String KEY = "7/1/42";

    protected CustomerServiceServer server;
    protected ActivityController<VipChatActivity> controller;
    protected VipChatActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new CustomerServiceServer();
        // Ports of 0 let the server choose free ones; the real ports are read back with
        // getMqttPort and getHttpPort.
        server.start(0, 0);
        openChat();
    }

    protected void openChat() throws Exception {
        // Set before the activity is built, so its HTTP calls go to this server's port.
        Constant.setServer("127.0.0.1", "" + server.getHttpPort());
        controller = chat(server.getMqttPort());
        activity = controller.get();
        waitFor("session", () -> ConversationClient.getInstance().getState() == ConnectionState.SESSION);
    }

    /** The chat screen opened with the game's bundle for the MQTT server on the port. */
    public static ActivityController<VipChatActivity> chat(int port) {
        Bundle infos = new Bundle();
        infos.putString("host", "127.0.0.1");
        infos.putString("port", "" + port);
        infos.putString("gameId", "7");
        infos.putString("siteId", "1");
        infos.putString("stationId", "42");
        infos.putString("role", "1");
        // The game's settings travel as a Bundle under the extra "lanveria_im_infos"; setup runs
        // create, start and resume.
        return Robolectric.buildActivity(VipChatActivity.class, new Intent().putExtra("lanveria_im_infos", infos)).setup();
    }

    @After
    public void closeChat() {
        // The activity is taken down before the singleton is cleared and the server is stopped.
        controller.pause().stop().destroy();
        ConversationClient.clearInstance();
        server.stop();
    }

    /** Every text shown in a view tree, one per line. */
    public static String textOf(View view) {
        StringBuilder out = new StringBuilder();
        // A view that is not VISIBLE is skipped together with its whole subtree. Texts are
        // collected depth first, in child order, each followed by a newline.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(textOf(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Runs the main looper while the network threads work. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds. The condition is tested before any sleep, so one that
        // already holds returns at once, and one that never holds fails with "timed out: " plus
        // what.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            // The sleep gives the network threads time to run; idleFor then moves the main
            // looper's clock 20 ms ahead and runs the tasks that have fallen due.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Makes one HTTP call of the chat and returns its answer; a failed call answers code -2. */
    public static JSONObject call(Consumer<StringCallback> request) throws Exception {
        // A one-element array, so the anonymous callback can store the reply.
        final String[] reply = new String[1];
        request.accept(new StringCallback() {
            @Override
            public void onResponse(String response) {
                reply[0] = response;
            }

            @Override
            public void onError(Call call, Exception e) {
                // A failure becomes a JSON object with code -2 and the exception's text quoted, so
                // the caller always parses JSON. A success whose body is not a JSON object makes
                // the parse below throw.
                reply[0] = "{\"code\":-2,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
            }
        });
        waitFor("reply", () -> reply[0] != null);
        return new JSONObject(reply[0]);
    }
}
