package com.lanveria.customer.service.client.mqttv3;

/**
 * Connection options (clean session, timeouts, credentials, will, socket factory), as the Paho
 * client that carries the connection takes them.
 */
public class MqttConnectOptions extends org.eclipse.paho.client.mqttv3.MqttConnectOptions {
}
