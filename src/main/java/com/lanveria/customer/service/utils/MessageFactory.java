package com.lanveria.customer.service.utils;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.domain.Message;
import com.lanveria.customer.service.feedback.ServiceMessage;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns stored and server-side messages into chat rows, and rows into stored messages. In the
 * store, type is the wire code (Type.getValue()), direct and status their enum's ordinal.
 */
public class MessageFactory {

    /**
     * A row of the server's history: sent by the client when from_client is 1; a picture or voice
     * clip is the JSON {localUri, remoteUrl, voiceLength} the client published, or the plain URL
     * the service sent, which is downloaded into the picture or voice folder when shown.
     */
    public static MqttMessage createMessage(Activity activity, ServiceMessage serviceMessage) {
        MqttMessage message = new MqttMessage();
        MqttMessage.Type type = MqttMessage.Type.getType(serviceMessage.getMsgType());
        message.setType(type == null ? MqttMessage.Type.TXT : type);
        message.direct = serviceMessage.getFromClient() == 1 ? MqttMessage.Direct.SEND : MqttMessage.Direct.RECEIVE;
        message.status = MqttMessage.Status.SUCCESS;
        message.setPullmsgTime(serviceMessage.getSeqId());
        message.setMsgTime(serviceMessage.getClock() != 0 ? serviceMessage.getClock() : serviceMessage.getSeqId());
        String msg = serviceMessage.getMsg();
        if (message.getType() == MqttMessage.Type.IMAGE || message.getType() == MqttMessage.Type.VOICE) {
            JSONObject media = null;
            try {
                media = new JSONObject(msg);
            } catch (Exception e) {
                // a plain URL
            }
            if (media != null) {
                message.setUploadUrl(media.optString("remoteUrl"));
                message.setSourceUri(Uri.parse(media.optString("localUri")));
                message.setVoiceLength(media.optInt("voiceLength"));
            } else {
                message.setUploadUrl(msg);
                File dir = message.getType() == MqttMessage.Type.IMAGE ? IMFileHelper.getPictureDir(activity)
                        : IMFileHelper.getVoiceDir(activity);
                message.setSourceRealPath(new File(dir, IMFileHelper.getFileNameByUri(msg)).getAbsolutePath());
            }
        } else {
            message.setTextMessageBody(ConversationCache.resolveMessageText(activity, msg));
        }
        return message;
    }

    public static List<MqttMessage> toMqttMessages(List<Message> list, BaseActivity activity) {
        List<MqttMessage> messages = new ArrayList<MqttMessage>();
        for (Message stored : list) {
            MqttMessage message = new MqttMessage();
            message.setId(stored.getId());
            message.setFrom(stored.getFrom());
            message.setType(MqttMessage.Type.getType(stored.getType()));
            message.direct = MqttMessage.Direct.values()[stored.getDirect()];
            message.status = MqttMessage.Status.values()[stored.getStatus()];
            message.setMsgTime(stored.getMsgTime());
            message.setPullmsgTime(stored.getPullmsgTime());
            message.setTextMessageBody(stored.getContent());
            if (!TextUtils.isEmpty(stored.getSourceUri())) {
                message.setSourceUri(Uri.parse(stored.getSourceUri()));
            }
            message.setUploadUrl(stored.getUploadUrl());
            message.setVoiceLength(stored.getVoiceLength());
            messages.add(message);
        }
        return messages;
    }

    /**
     * Carries the row's id when it has one, so an update finds the stored message.
     */
    public static Message toDbMessage(MqttMessage message) {
        Uri sourceUri = message.getSourceUri();
        return new Message(message.getId(), message.getFrom(), message.getType().getValue(),
                message.direct.ordinal(), message.status.ordinal(), message.getMsgTime(),
                message.getPullmsgTime(), message.getTextMessageBody(),
                sourceUri == null ? null : sourceUri.toString(), message.getUploadUrl(),
                message.getVoiceLength());
    }
}
