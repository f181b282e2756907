/*
 * Keeps one process-wide map from client handle to ClientSession, keyed by the string each session
 * returns from handle(). getInstance creates the registry on first use. Adding a session whose
 * handle is already present replaces the earlier one.
 */
package com.lanveria.customer.service.main;

import android.content.Context;

import com.lanveria.customer.service.service.MqttAndroidClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The broker connections of the app, by client handle.
 */
public class ClientRegistry {

    private static ClientRegistry instance;

    private Map<String, ClientSession> sessions = new HashMap<String, ClientSession>();

    private ClientRegistry() {
    }

    public static synchronized ClientRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new ClientRegistry();
        }
        return instance;
    }

    public synchronized ClientSession getSession(String handle) {
        return sessions.get(handle);
    }

    public synchronized void addSession(ClientSession session) {
        sessions.put(session.handle(), session);
    }

    /**
     * Only builds a new MqttAndroidClient and registers nothing. A session built around it must
     * still be passed to addSession before getSession can find it.
     */
    public MqttAndroidClient createClient(Context context, String serverUri, String clientId) {
        return new MqttAndroidClient(context, serverUri, clientId);
    }
}
