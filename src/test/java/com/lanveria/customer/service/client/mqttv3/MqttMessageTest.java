package com.lanveria.customer.service.client.mqttv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MqttMessageTest {

    /** The wire code the sender writes (getValue, or ordinal()+1 in ChatAdapter) decodes to the same type. */
    @Test
    public void typeWireCodesRoundTrip() {
        for (MqttMessage.Type type : MqttMessage.Type.values()) {
            assertEquals(type, MqttMessage.Type.getType(type.getValue()));
            assertEquals(type.ordinal() + 1, type.getValue());
        }
        assertEquals(MqttMessage.Type.TXT, MqttMessage.Type.getType(1));
        assertEquals(MqttMessage.Type.IMAGE, MqttMessage.Type.getType(2));
        assertNull(MqttMessage.Type.getType(0));
    }
}
