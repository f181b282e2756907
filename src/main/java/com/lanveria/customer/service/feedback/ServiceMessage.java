/*
 * Holds one message of a service conversation as an immutable object whose fields are all final,
 * assembled through the nested Builder. The builder's setters chain by returning the builder, and
 * build copies every value into a new message through the private constructor. toString turns the
 * message into a JSON object with snake_case keys.
 */
package com.lanveria.customer.service.feedback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通信中的消息
 */
public class ServiceMessage {

    private final int messageId;            // 消息 Id
    private final String sessionId;         // 消息 sessionId
    private final String serviceId;         // 服务 Id
    private final int fromClient;           // 信息来源
    private final long seqId;               // 信息顺序
    private final long clock;               // 时钟
    private final int msgType;              // 信息类型
    private final String msg;               // 消息内容

    /**
     * Any field left unset keeps its Java default in the built message: 0 for the numbers and null
     * for the strings.
     */
    public static class Builder {
        private int messageId;
        private String sessionId;
        private String serviceId;
        private int fromClient;
        private long seqId;
        private int msgType;
        private String msg;
        private long clock;

        public Builder setMessageId(int messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder setServiceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public Builder setMsg(String msg) {
            this.msg = msg;
            return this;
        }

        public Builder setFromClient(int fromClient) {
            this.fromClient = fromClient;
            return this;
        }

        public Builder setMsgType(int msgType) {
            this.msgType = msgType;
            return this;
        }

        public Builder setSeqId(long seqId) {
            this.seqId = seqId;
            return this;
        }

        public Builder setClock(long clock) {
            this.clock = clock;
            return this;
        }

        /**
         * Each call returns a new message, so one builder can produce several messages that share
         * the values set so far.
         */
        public ServiceMessage build() {
            return new ServiceMessage(this);
        }
    }

    /**
     * Private, so build is the only way to create a message.
     */
    private ServiceMessage(Builder builder) {
        messageId = builder.messageId;
        sessionId = builder.sessionId;
        serviceId = builder.serviceId;
        fromClient = builder.fromClient;
        seqId = builder.seqId;
        msgType = builder.msgType;
        msg = builder.msg;
        clock = builder.clock;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public int getFromClient() {
        return fromClient;
    }

    public long getSeqId() {
        return seqId;
    }

    public int getMsgType() {
        return msgType;
    }

    public long getClock() {
        return clock;
    }

    public String getMsg() {
        return msg;
    }
    
    /**
     * Key id holds messageId; the other keys mirror the field names. org.json removes a key whose
     * value is null, so an unset sessionId, serviceId or msg is left out of the output.
     */
    @Override
	public String toString() {
		JSONObject jobj = null;
		try {
			jobj = new JSONObject();
			jobj.put("id", this.getMessageId());
			jobj.put("session_id", this.getSessionId());
			jobj.put("service_id", this.getServiceId());
			jobj.put("from_client", this.getFromClient());
			jobj.put("seq_id", this.getSeqId());
			jobj.put("msg_type", this.getMsgType());
			jobj.put("msg", this.getMsg());
			jobj.put("clock", this.getClock());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// jobj is created before any put, so even after a JSONException the partly filled object
		// is printed.
		return jobj.toString();
	}
}
