/*
 * Wraps Paho's MqttAsyncClient behind the app's own MQTT types. Messages are copied by payload
 * only, Paho exceptions become the app's MqttException or MqttSecurityException, and action
 * results and MqttCallback events are posted to the main looper. A ServiceListener, when set, gets
 * status lines, failures and message notices on the calling thread instead. connect with arguments
 * stores options, context and listener so that connect() can repeat them. Returned tokens carry
 * only the user context.
 */
package com.lanveria.customer.service.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanveria.customer.service.client.mqttv3.IMqttActionListener;
import com.lanveria.customer.service.client.mqttv3.IMqttDeliveryToken;
import com.lanveria.customer.service.client.mqttv3.IMqttToken;
import com.lanveria.customer.service.client.mqttv3.MqttCallback;
import com.lanveria.customer.service.client.mqttv3.MqttConnectOptions;
import com.lanveria.customer.service.client.mqttv3.MqttException;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.client.mqttv3.MqttSecurityException;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * An MQTT client for the app's screens. The Paho client carries the connection; every callback
 * and action result is delivered on the main thread.
 */
public class MqttAndroidClient {

    /**
     * Runnables posted here run on the UI thread in the order they were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String clientId;

    private final MqttAsyncClient client;

    private MqttCallback callback;

    private ServiceListener serviceListener;

    private MqttConnectOptions connectOptions;

    private Object connectContext;

    private IMqttActionListener connectListener;

    public MqttAndroidClient(Context context, String serverUri, String clientId) {
        this.clientId = clientId;
        try {
            // With memory persistence, in-flight QoS 1 and 2 messages are not kept past the
            // process; a Paho failure here, such as a malformed serverUri, becomes
            // IllegalArgumentException.
            client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new IllegalArgumentException(e);
        }
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // This only writes a status line; the app callback is not told of connections or
                // reconnections.
                status("connected to " + serverURI);
            }

            @Override
            public void connectionLost(final Throwable cause) {
                status("connection lost: " + cause);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.connectionLost(cause);
                        }
                    }
                });
            }

            @Override
            public void messageArrived(final String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
                // Only the payload is copied, so QoS, retained flag and the other fields of Paho's
                // message do not reach the app's message.
                final MqttMessage chatMessage = new MqttMessage(message.getPayload());
                if (serviceListener != null) {
                    serviceListener.onMessage(MqttAndroidClient.this.clientId, "message arrived on " + topic);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        // This runs after Paho's messageArrived has returned, so an exception from
                        // the app's handler never reaches Paho; it is reported to serviceListener
                        // when one is set, and otherwise dropped.
                        try {
                            callback.messageArrived(topic, chatMessage);
                        } catch (Exception e) {
                            if (serviceListener != null) {
                                serviceListener.onFailure(MqttAndroidClient.this.clientId, "messageArrived on " + topic, e);
                            }
                        }
                    }
                });
            }

            @Override
            public void deliveryComplete(final org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            // The app's deliveryComplete gets a new Token that holds only Paho's
                            // user context.
                            callback.deliveryComplete(new Token(token.getUserContext()));
                        }
                    }
                });
            }
        });
    }

    public void setCallback(MqttCallback callback) {
        this.callback = callback;
    }

    public void setServiceListener(ServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener listener)
            throws MqttException {
        // These are stored before connecting, so connect() reuses them even after an attempt that
        // failed.
        this.connectOptions = options;
        this.connectContext = userContext;
        this.connectListener = listener;
        return connect();
    }

    /**
     * Connects again with the options, context and listener of the last connect.
     */
    public IMqttToken connect() throws MqttException {
        status("connect");
        try {
            // The result arrives only through the wrapped listener; the token returned below is
            // built from connectContext, not taken from Paho.
            client.connect(connectOptions, connectContext, deliver(connectListener));
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw wrap(e);
        }
        return new Token(connectContext);
    }

    public IMqttToken subscribe(String topic, int qos, Object userContext, IMqttActionListener listener)
            throws MqttException {
        status("subscribe " + topic);
        try {
            client.subscribe(topic, qos, userContext, deliver(listener));
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw wrap(e);
        }
        return new Token(userContext);
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message, Object userContext,
            IMqttActionListener listener) throws MqttException {
        try {
            // A fresh Paho message is built from the payload only, so Paho's defaults (QoS 1, not
            // retained) apply, not any QoS or retained flag the caller set.
            client.publish(topic, new org.eclipse.paho.client.mqttv3.MqttMessage(message.getPayload()),
                    userContext, deliver(listener));
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw wrap(e);
        }
        // This delivery token has no message id or completion state, only the user context.
        return new Token(userContext);
    }

    public IMqttToken disconnect(Object userContext, IMqttActionListener listener) throws MqttException {
        status("disconnect");
        try {
            client.disconnect(userContext, deliver(listener));
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw wrap(e);
        }
        return new Token(userContext);
    }

    private void status(String message) {
        if (serviceListener != null) {
            serviceListener.onStatus(clientId, message);
        }
    }

    /**
     * The security subclass is tested first because it also matches Paho's MqttException; bad
     * credentials at connect, for example, become the app's MqttSecurityException.
     */
    private static MqttException wrap(org.eclipse.paho.client.mqttv3.MqttException e) {
        if (e instanceof org.eclipse.paho.client.mqttv3.MqttSecurityException) {
            return new MqttSecurityException(e);
        }
        return new MqttException(e);
    }

    /**
     * Hands Paho's action result to the listener on the main thread.
     */
    private org.eclipse.paho.client.mqttv3.IMqttActionListener deliver(final IMqttActionListener listener) {
        // Paho gets null, so the action runs with no result callback, and a failure is not
        // reported to serviceListener either.
        if (listener == null) {
            return null;
        }
        return new org.eclipse.paho.client.mqttv3.IMqttActionListener() {
            @Override
            public void onSuccess(final org.eclipse.paho.client.mqttv3.IMqttToken token) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(new Token(token.getUserContext()));
                    }
                });
            }

            @Override
            public void onFailure(final org.eclipse.paho.client.mqttv3.IMqttToken token, final Throwable exception) {
                // The failure text goes to serviceListener at once on Paho's thread with a null
                // Exception, before the listener's call is posted.
                if (serviceListener != null) {
                    serviceListener.onFailure(clientId, String.valueOf(exception), null);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(new Token(token.getUserContext()), exception);
                    }
                });
            }
        };
    }

    /**
     * Answers only getUserContext, with the context captured when the token was made.
     */
    private static class Token implements IMqttDeliveryToken {

        private final Object userContext;

        Token(Object userContext) {
            this.userContext = userContext;
        }

        @Override
        public Object getUserContext() {
            return userContext;
        }
    }
}
