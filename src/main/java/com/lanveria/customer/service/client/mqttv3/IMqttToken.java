package com.lanveria.customer.service.client.mqttv3;

/**
 * Tracks one asynchronous MQTT action (connect, subscribe, publish, disconnect).
 */
public interface IMqttToken {

    Object getUserContext();
}
