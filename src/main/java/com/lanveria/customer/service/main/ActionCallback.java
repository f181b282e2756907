/*
 * Passes an MQTT action's result into the app. The listener looks up the ClientSession registered
 * under its handle in the ClientRegistry singleton, adds a history entry, then calls the
 * no-argument hooks that subclasses override. If no session is registered, only the recording is
 * skipped and the hooks still run.
 */
package com.lanveria.customer.service.main;

import android.content.Context;

import com.lanveria.customer.service.client.mqttv3.IMqttActionListener;
import com.lanveria.customer.service.client.mqttv3.IMqttToken;

/**
 * Result of a publish or disconnect, recorded on the client's session and handed to the hooks,
 * which callers override as they need. onCompleted follows both success and failure.
 */
public class ActionCallback implements IMqttActionListener {

    public enum ActionType {
        PUBLISH, DISCONNECT
    }

    private Context context;
    private ActionType action;
    private String clientHandle;

    public ActionCallback(Context context, ActionType action, String clientHandle) {
        this.context = context;
        this.action = action;
        this.clientHandle = clientHandle;
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        ClientSession session = ClientRegistry.getInstance(context).getSession(clientHandle);
        if (session != null) {
            session.addAction(action + " succeeded");
            // Only a successful DISCONNECT changes the session state. A successful PUBLISH just
            // adds its history line, and a failed action of either type leaves the state as it
            // was.
            if (action == ActionType.DISCONNECT) {
                session.setState(ClientSession.ClientState.DISCONNECTED);
            }
        }
        // The specific hook runs before onCompleted, so a subclass's onCompleted sees whatever its
        // onSuccess did.
        onSuccess();
        onCompleted();
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        ClientSession session = ClientRegistry.getInstance(context).getSession(clientHandle);
        if (session != null) {
            session.addAction(action + " failed: " + exception);
        }
        onFailure(exception);
        onCompleted();
    }

    public void onSuccess() {
    }

    public void onFailure(Throwable exception) {
    }

    public void onCompleted() {
    }
}
