package com.lanveria.customer.service.client.mqttv3;

/**
 * Told when an asynchronous MQTT action completes; called on the main thread.
 */
public interface IMqttActionListener {

    void onSuccess(IMqttToken asyncActionToken);

    void onFailure(IMqttToken asyncActionToken, Throwable exception);
}
