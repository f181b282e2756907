/*
 * One reply entry, built through ReplyInfoBuilder and rendered as JSON by toString. It has no
 * setters, so its values stay fixed once it is built.
 */
package com.lanveria.customer.service.feedback;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyInfo {
    private int replyId;
    private int adviseId;
    private int fromClient;
    private String reply;
    private long replyClock;
    private int isResolved;
    private int rating;

    /**
     * Reachable only through ReplyInfoBuilder.build; copies the builder's current values.
     */
    private ReplyInfo(ReplyInfoBuilder builder) {
        replyId = builder.replyId;
        adviseId = builder.adviseId;
        fromClient = builder.fromClient;
        reply = builder.reply;
        replyClock = builder.replyClock;
        isResolved = builder.isResolved;
        rating = builder.rating;
    }

    public int getReplyId() {
        return replyId;
    }

    public int getAdviseId() {
        return adviseId;
    }

    public int getFromClient() {
        return fromClient;
    }

    public String getReply() {
        return reply;
    }

    public long getReplyClock() {
        return replyClock;
    }

    public int getIsResolved() {
        return isResolved;
    }

    public int getRating() {
        return rating;
    }

    @Override
    public String toString() {
        JSONObject seriObj = null;
        try {
            seriObj = new JSONObject();
            seriObj.put("reply_id", getReplyId());
            seriObj.put("advise_id", getAdviseId());
            seriObj.put("from_client", getFromClient());
            seriObj.put("reply", getReply());
            seriObj.put("reply_clock", getReplyClock());
            seriObj.put("is_resolved", getIsResolved());
            seriObj.put("rating", getRating());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return seriObj.toString();
    }

    /**
     * Unlike the other builders here, it takes no constructor arguments and reads no config, and
     * every field starts at its Java default.
     */
    public static class ReplyInfoBuilder {
        private int replyId;
        private int adviseId;
        private int fromClient;
        private String reply;
        private long replyClock;
        private int isResolved;
        private int rating;

        public ReplyInfoBuilder withReplyId(int replyId) {
            this.replyId = replyId;
            return this;
        }

        public ReplyInfoBuilder withAdviseId(int adviseId) {
            this.adviseId = adviseId;
            return this;
        }

        public ReplyInfoBuilder withFromClient(int fromClient) {
            this.fromClient = fromClient;
            return this;
        }

        public ReplyInfoBuilder withReply(String reply) {
            this.reply = reply;
            return this;
        }

        public ReplyInfoBuilder withReplyClock(long replyClock) {
            this.replyClock = replyClock;
            return this;
        }

        public ReplyInfoBuilder withIsResolved(int isResolved) {
            this.isResolved = isResolved;
            return this;
        }

        public ReplyInfoBuilder withRating(int rating) {
            this.rating = rating;
            return this;
        }

        /**
         * Each call creates a new ReplyInfo from the builder's current values, so one builder can
         * produce several.
         */
        public ReplyInfo build() {
            return new ReplyInfo(this);
        }
    }
}
