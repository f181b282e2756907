package com.lanveria.customer.service.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanveria.customer.service.client.mqttv3.IMqttActionListener;
import com.lanveria.customer.service.client.mqttv3.IMqttDeliveryToken;
import com.lanveria.customer.service.client.mqttv3.IMqttToken;
import com.lanveria.customer.service.client.mqttv3.MqttCallback;
import com.lanveria.customer.service.client.mqttv3.MqttConnectOptions;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class MqttAndroidClientTest {

    private Server broker;
    private int port;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        port = freePort();
        props.setProperty("port", String.valueOf(port));
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(props));
    }

    @After
    public void tearDown() {
        broker.stopServer();
    }

    private static int freePort() throws java.io.IOException {
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        int free = socket.getLocalPort();
        socket.close();
        return free;
    }

    private String onMain() {
        return Looper.myLooper() == Looper.getMainLooper() ? "main" : "other";
    }

    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private IMqttActionListener listener(final String name, final Runnable next) {
        return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                events.add(name + " " + onMain());
                if (next != null) {
                    next.run();
                }
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                events.add(name + " failed " + onMain());
            }
        };
    }

    private MqttAndroidClient client(int port) {
        return new MqttAndroidClient(RuntimeEnvironment.getApplication(), "tcp://127.0.0.1:" + port, "1/2/3");
    }

    /** Connect, subscribe, publish: each result and the arriving message reach the app on the main thread. */
    @Test
    public void connectSubscribePublishDeliverOnMainThread() throws Exception {
        final MqttAndroidClient client = client(port);
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                events.add("lost");
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                events.add(topic + " " + new String(message.getPayload()) + " " + onMain());
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        final Runnable publish = new Runnable() {
            @Override
            public void run() {
                try {
                    client.publish("1/2/3/msg/chat", new MqttMessage("hello".getBytes()), null, listener("publish", null));
                } catch (Exception e) {
                    events.add("publish threw " + e);
                }
            }
        };
        client.connect(new MqttConnectOptions(), null, listener("connect", new Runnable() {
            @Override
            public void run() {
                try {
                    client.subscribe("1/2/3/msg/+", 1, null, listener("subscribe", publish));
                } catch (Exception e) {
                    events.add("subscribe threw " + e);
                }
            }
        }));
        await(4);
        assertEquals("connect main", events.get(0));
        assertEquals("subscribe main", events.get(1));
        assertTrue(events.toString(), events.contains("publish main"));
        assertTrue(events.toString(), events.contains("1/2/3/msg/chat hello main"));
    }

    /** No broker on the port: the connect listener is told of the failure, on the main thread. */
    @Test
    public void wrongPortReportsFailure() throws Exception {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setConnectionTimeout(2);
        client(freePort()).connect(options, null, listener("connect", null));
        await(1);
        assertEquals("[connect failed main]", events.toString());
    }
}
