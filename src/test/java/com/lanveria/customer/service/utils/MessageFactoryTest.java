package com.lanveria.customer.service.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.domain.Message;
import com.lanveria.customer.service.feedback.ServiceMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MessageFactoryTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private MqttMessage create(int fromClient, int msgType, String msg, long clock) {
        return MessageFactory.createMessage(activity, new ServiceMessage.Builder().setFromClient(fromClient)
                .setMsgType(msgType).setMsg(msg).setSeqId(500L).setClock(clock).build());
    }

    @Test
    public void serverHistoryRowsByTypeAndSender() {
        MqttMessage text = create(1, 1, "a &lt;b&gt;", 0);
        assertEquals(MqttMessage.Type.TXT, text.getType());
        assertEquals(MqttMessage.Direct.SEND, text.direct);
        assertEquals(MqttMessage.Status.SUCCESS, text.status);
        assertEquals("a <b>", text.getTextMessageBody());
        assertEquals(500L, text.getMsgTime());

        // what the client published for its own picture
        MqttMessage sent = create(1, 2, "{\"localUri\":\"file:///x/a.jpg\",\"remoteUrl\":\"http://h/f/a.jpg\"}", 900);
        assertEquals(MqttMessage.Type.IMAGE, sent.getType());
        assertEquals("http://h/f/a.jpg", sent.getUploadUrl());
        assertEquals("/x/a.jpg", sent.getSourceRealPath(activity));
        assertEquals(900L, sent.getMsgTime());

        // a voice clip the service sent as a URL is fetched into the voice folder
        MqttMessage voice = create(0, 5, "http://h/f/v/1.amr", 900);
        assertEquals(MqttMessage.Direct.RECEIVE, voice.direct);
        assertEquals("http://h/f/v/1.amr", voice.getUploadUrl());
        assertTrue(voice.getSourceRealPath(activity).endsWith("voice/1.amr"));
    }

    @Test
    public void storedMessageKeepsTheRow() {
        MqttMessage row = create(0, 5, "{\"localUri\":\"file:///v/1.amr\",\"remoteUrl\":\"u\",\"voiceLength\":4}", 900);
        row.setId(3L);
        row.setFrom("7142");
        Message stored = MessageFactory.toDbMessage(row);
        MqttMessage back = MessageFactory.toMqttMessages(Collections.singletonList(stored), null).get(0);
        assertEquals(Long.valueOf(3), back.getId());
        assertEquals("7142", back.getFrom());
        assertEquals(MqttMessage.Type.VOICE, back.getType());
        assertEquals(MqttMessage.Direct.RECEIVE, back.direct);
        assertEquals(MqttMessage.Status.SUCCESS, back.status);
        assertEquals("file:///v/1.amr", back.getSourceUri().toString());
        assertEquals(4, back.getVoiceLength());
        assertEquals(900L, back.getMsgTime());
    }
}
