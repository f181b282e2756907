package com.lanveria.customer.service.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VipChatActivityTest {

    private final CustomerServiceServer server = new CustomerServiceServer();

    @After
    public void tearDown() {
        ConversationClient.clearInstance();
        server.stop();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private Callable<Boolean> state(final ConnectionState state) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return ConversationClient.getInstance().getState() == state;
            }
        };
    }

    private VipChatActivity open(int port) {
        Bundle infos = new Bundle();
        infos.putString("host", "127.0.0.1");
        infos.putString("port", "" + port);
        infos.putString("gameId", "7");
        infos.putString("siteId", "1");
        infos.putString("stationId", "42");
        infos.putString("role", "1");
        return Robolectric.buildActivity(VipChatActivity.class,
                new Intent().putExtra("lanveria_im_infos", infos)).setup().get();
    }

    /** The reconnect link of the failure hint connects with the first connect's settings and logs in. */
    @Test
    public void reconnectLinkAfterAFailedConnect() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        final VipChatActivity activity = open(port);
        final ListView list = activity.getListView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 1;
            }
        });
        server.start(port, 0);
        TextView hint = (TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.lanveria_kefu_hint_tips_val);
        Spanned text = (Spanned) hint.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(hint);
        waitFor(state(ConnectionState.SESSION));
    }

    /** Back logs out of the session and closes the screen. */
    @Test
    public void backLogsOutAndCloses() throws Exception {
        server.start(0, 0);
        final VipChatActivity activity = open(server.getMqttPort());
        waitFor(state(ConnectionState.SESSION));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<String> events = server.events("7/1/42");
                return "logout:1".equals(events.get(events.size() - 1));
            }
        });
    }
}
