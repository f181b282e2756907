package com.lanveria.customer.service.client.mqttv3;

/**
 * An MQTT action could not be started or failed.
 */
public class MqttException extends Exception {

    public MqttException(Throwable cause) {
        super(cause);
    }
}
