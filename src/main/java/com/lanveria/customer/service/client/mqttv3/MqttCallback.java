package com.lanveria.customer.service.client.mqttv3;

/**
 * Told of events on a connected client; called on the main thread.
 */
public interface MqttCallback {

    void connectionLost(Throwable cause);

    void messageArrived(String topic, MqttMessage message) throws Exception;

    void deliveryComplete(IMqttDeliveryToken token);
}
