/*
 * Tests the chat screen's reconnect link and its back button. The screen is built with
 * ChatJobsBase.chat, without extending that class, so each test decides when its own server
 * starts: one starts it only after a failed connect. tearDown clears the ConversationClient
 * singleton and stops the server after each test.
 */
package com.lanveria.customer.service.activity;

import static com.lanveria.customer.service.activity.ChatJobsBase.chat;
import static com.lanveria.customer.service.activity.ChatJobsBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.lanveria.customer.service.R;

import com.lanveria.customer.service.main.ConversationClient;
import com.lanveria.customer.service.main.ConversationClient.ConnectionState;
import com.lanveria.customer.service.server.CustomerServiceServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VipChatActivityTest {

    private final CustomerServiceServer server = new CustomerServiceServer();

    @After
    public void tearDown() {
        ConversationClient.clearInstance();
        server.stop();
    }

    private boolean inSession() {
        return ConversationClient.getInstance().getState() == ConnectionState.SESSION;
    }

    /**
     * A connect to a closed port is reported; the reconnect link of the failure hint connects with
     * the first connect's settings and logs in.
     */
    @Test
    public void reconnectLinkAfterAFailedConnect() throws Exception {
        // Binding port 0 finds a free port, and closing the socket leaves nothing listening there,
        // so the first connect fails.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        final VipChatActivity activity = chat(port).get();
        final ListView list = activity.getListView();
        // The failed connect shows as the list's single row, a hint.
        waitFor("failure hint", () -> list.getCount() == 1);
        assertEquals(ConnectionState.DISCONNECTED, ConversationClient.getInstance().getState());
        // The server now listens on the very port the first connect used, so reconnecting with the
        // same settings can reach it.
        server.start(port, 0);
        TextView hint = (TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.lanveria_kefu_hint_tips_val);
        Spanned text = (Spanned) hint.getText();
        assertTrue(text.toString().startsWith(activity.getString(R.string.lanveria_kefu_connect_failed)));
        // The first clickable span in the hint is the reconnect link, clicked with the hint view.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(hint);
        waitFor("session", this::inSession);
    }

    /** Back logs out of the session and closes the screen. */
    @Test
    public void backLogsOutAndCloses() throws Exception {
        server.start(0, 0);
        final VipChatActivity activity = chat(server.getMqttPort()).get();
        waitFor("session", this::inSession);
        // The screen is already finishing when onBackPressed returns; the logout reaches the
        // server later, as the last event recorded under "7/1/42".
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        waitFor("logout", () -> {
            List<String> events = server.events("7/1/42");
            return "logout:1".equals(events.get(events.size() - 1));
        });
    }
}
