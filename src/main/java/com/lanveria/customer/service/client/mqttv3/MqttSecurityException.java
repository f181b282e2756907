package com.lanveria.customer.service.client.mqttv3;

/**
 * The broker refused the client's credentials or rights.
 */
public class MqttSecurityException extends MqttException {

    public MqttSecurityException(Throwable cause) {
        super(cause);
    }
}
