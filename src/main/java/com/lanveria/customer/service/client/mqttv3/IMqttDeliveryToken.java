package com.lanveria.customer.service.client.mqttv3;

/**
 * Tracks the delivery of one published message.
 */
public interface IMqttDeliveryToken extends IMqttToken {
}
