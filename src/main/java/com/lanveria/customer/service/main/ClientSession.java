package com.lanveria.customer.service.main;

import android.content.Context;

import com.lanveria.customer.service.client.mqttv3.MqttConnectOptions;
import com.lanveria.customer.service.service.MqttAndroidClient;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * One broker connection: its handle, client, options and state. State changes are sent to the
 * registered listeners as the "state" property.
 */
public class ClientSession {

    public enum ClientState {
        CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED
    }

    private String clientHandle;
    private String clientId;
    private String host;
    private int port;
    private Context context;
    private MqttAndroidClient client;
    private boolean ssl;
    private MqttConnectOptions connectOptions;
    private ClientState state = ClientState.DISCONNECTED;
    private List<String> history = new ArrayList<String>();
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public ClientSession(String clientHandle, String clientId, String host, int port, Context context,
            MqttAndroidClient client, boolean ssl) {
        this.clientHandle = clientHandle;
        this.clientId = clientId;
        this.host = host;
        this.port = port;
        this.context = context;
        this.client = client;
        this.ssl = ssl;
    }

    public String handle() {
        return clientHandle;
    }

    public void registerChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void setState(ClientState state) {
        ClientState old = this.state;
        this.state = state;
        changeSupport.firePropertyChange("state", old, state);
    }

    public void setConnectOptions(MqttConnectOptions connectOptions) {
        this.connectOptions = connectOptions;
    }

    public MqttAndroidClient getClient() {
        return client;
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void addAction(String action) {
        history.add(action);
    }

    /**
     * Readies the client to connect again with the stored options: connect() on the result
     * reconnects and reports to the listener of the first connect.
     */
    public MqttAndroidClient prepare() {
        setState(ClientState.CONNECTING);
        return client;
    }
}
