package com.lanveria.customer.service.client.mqttv3;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One chat message: the MQTT payload it travels as, and the state of its row in the chat list.
 * Rows are kept in maps by identity, so equals and hashCode stay those of Object.
 */
public class MqttMessage {

    /**
     * Kind of message. The wire code is getValue() (TXT 1, IMAGE 2, ... in this order), sent as
     * decimal text in ChatMessage.type.
     */
    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, ROBOT, HINT, SPLIT;

        public int getValue() {
            return ordinal() + 1;
        }

        /**
         * The type of a wire code, or null for an unknown code.
         */
        public static Type getType(int value) {
            for (Type type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum Direct {
        SEND, RECEIVE
    }

    /** CREATE: not sent yet; the chat list sends it when it shows the row. */
    public enum Status {
        CREATE, INPROGRESS, SUCCESS, FAIL, RESEND
    }

    public enum ChatType {
        Chat
    }

    public Direct direct;

    public Status status = Status.CREATE;

    private byte[] payload;
    private Long id;
    private Type type;
    private String from;
    private String textMessageBody;
    private long msgTime;
    private long pullmsgTime;
    private boolean offline;
    private boolean robotMenuMessage;
    private boolean acked;
    private Map<String, Boolean> attributes = new HashMap<String, Boolean>();
    private List<Integer> viewIndexes = new ArrayList<Integer>();
    private Uri sourceUri;
    private String sourceRealPath;
    private String uploadUrl;
    private int voiceLength;
    private int curUploadLength;

    public MqttMessage() {
        this(new byte[0]);
    }

    public MqttMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Direct getDirect() {
        return direct;
    }

    public void setDirect(Direct direct) {
        this.direct = direct;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTextMessageBody() {
        return textMessageBody;
    }

    public void setTextMessageBody(String textMessageBody) {
        this.textMessageBody = textMessageBody;
    }

    /** The text the copy menu puts on the clipboard. */
    public String getCopyContent() {
        return textMessageBody;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    /** The server's sequence id of a received message. */
    public long getPullmsgTime() {
        return pullmsgTime;
    }

    public void setPullmsgTime(long pullmsgTime) {
        this.pullmsgTime = pullmsgTime;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isRobotMenuMessage() {
        return robotMenuMessage;
    }

    public void setRobotMenuMessage(boolean robotMenuMessage) {
        this.robotMenuMessage = robotMenuMessage;
    }

    /** True once its reconnect link or rating menu has been used. */
    public boolean isAcked() {
        return acked;
    }

    public void setAcked(boolean acked) {
        this.acked = acked;
    }

    public boolean getBooleanAttribute(String key, boolean defaultValue) {
        Boolean value = attributes.get(key);
        return value == null ? defaultValue : value;
    }

    /** Indexes of the robot menu items already clicked. */
    public List<Integer> getViewIndexes() {
        return viewIndexes;
    }

    public void addViewIndex(int index) {
        viewIndexes.add(index);
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public void setSourceUri(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    /**
     * The local file of an image or voice message; without one set, the path of a file uri.
     */
    public String getSourceRealPath(Context context) {
        if (sourceRealPath == null && sourceUri != null && "file".equals(sourceUri.getScheme())) {
            return sourceUri.getPath();
        }
        return sourceRealPath;
    }

    public void setSourceRealPath(String sourceRealPath) {
        this.sourceRealPath = sourceRealPath;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    /** Length of a voice message in seconds. */
    public int getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(int voiceLength) {
        this.voiceLength = voiceLength;
    }

    /** Upload progress in percent. */
    public int getCurUploadLength() {
        return curUploadLength;
    }

    public void setCurUploadLength(int curUploadLength) {
        this.curUploadLength = curUploadLength;
    }
}
