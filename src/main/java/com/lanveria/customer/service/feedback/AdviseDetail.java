/*
 * Record of one feedback entry and its replies. The private constructor makes the nested builder
 * the only way to create one, and the builder fills empty uid, site and station arguments from
 * ConversationClient's config. toString renders the fields as a JSON string.
 */
package com.lanveria.customer.service.feedback;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.lanveria.customer.service.main.ConversationClient;

/**
 * Feedback item with its reply list. All fields except unreadable and replies are final, and all
 * are set once from AdviseDetailBuilder.
 */
public class AdviseDetail {
    private final int id;
    private final String siteId;
    private final String stationId;
    private final String content;
    private final String phone;
    private final String mail;
    private final long clock;
    private final long replyClock;
    private final String reply;
    private boolean unreadable;
    private final String adviseType;
    private List<ReplyInfo> replies;

    /**
     * Copies each builder value. replies keeps the builder's list reference, so later changes to
     * that list show here and in any other instance built from the same builder.
     */
    private AdviseDetail(AdviseDetailBuilder builder) {
        this.id = builder.id;
        this.siteId = builder.siteId;
        this.stationId = builder.stationId;
        this.reply = builder.reply;
        this.content = builder.content;
        this.phone = builder.phone;
        this.adviseType = builder.adviseType;
        this.mail = builder.mail;
        this.clock = builder.clock;
        this.replyClock = builder.replyClock;
        this.unreadable = builder.unreadable;
        this.replies = builder.replies;
    }

    public List<ReplyInfo> getReplies() {
        return this.replies;
    }

    public String getAdviseType() {
        return this.adviseType;
    }

    public int getId() {
        return this.id;
    }

    public String getSiteId() {
        return this.siteId;
    }

    public String getStationId() {
        return this.stationId;
    }

    public String getContent() {
        return this.content;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getMail() {
        return this.mail;
    }

    public long getClock() {
        return this.clock;
    }

    public long getReplyClock() {
        return this.replyClock;
    }

    public String getReply() {
        return this.reply;
    }

    public boolean isUnReadable() {
        return this.unreadable;
    }

    /**
     * Keys are snake_case except isUnReadable, and replies are not written. JSONObject.put drops
     * keys whose value is null, so a detail built without withMail has no mail key, while id,
     * clock and reply_clock always appear.
     */
    @Override
    public String toString() {
        JSONObject seriObj = null;
        try {
            seriObj = new JSONObject();
            seriObj.put("id", getId());
            seriObj.put("site_id", getSiteId());
            seriObj.put("station_id", getStationId());
            seriObj.put("content", getContent());
            seriObj.put("phone", getPhone());
            seriObj.put("mail", getMail());
            seriObj.put("clock", getClock());
            seriObj.put("advise_type", getAdviseType());
            seriObj.put("reply_clock", getReplyClock());
            seriObj.put("reply", getReply());
            seriObj.put("isUnReadable", isUnReadable());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return seriObj.toString();
    }

    /**
     * Collects values through chained with-calls. A field never set keeps its Java default, for
     * example id 0, clock 0, content null and unreadable false.
     */
    public static class AdviseDetailBuilder {
        private String uid;
        private String siteId;
        private String stationId;
        private int id;
        private String content;
        private String phone;
        private String mail;
        private long clock;
        private long replyClock;
        private String reply;
        private boolean unreadable;
        private String adviseType;
        private List<ReplyInfo> replies;

        // empty arguments fall back to the client's configured values
        public AdviseDetailBuilder(String uid, String siteId, String stationId) {
            // A fallback is read only for an empty argument, and isEmpty treats null and "" alike.
            // new AdviseDetailBuilder(null, "s1", "") takes uid and station id from the config and
            // keeps "s1".
            this.uid = TextUtils.isEmpty(uid) ? ConversationClient.getInstance().getConfig().getUid() : uid;
            this.siteId = TextUtils.isEmpty(siteId) ? ConversationClient.getInstance().getConfig().getSiteId() : siteId;
            this.stationId = TextUtils.isEmpty(stationId) ? ConversationClient.getInstance().getConfig().getStationId() : stationId;
        }

        public AdviseDetailBuilder withId(int id) {
            this.id = id;
            return this;
        }

        public AdviseDetailBuilder withContent(String content) {
            this.content = content;
            return this;
        }

        public AdviseDetailBuilder withPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public AdviseDetailBuilder withMail(String mail) {
            this.mail = mail;
            return this;
        }

        public AdviseDetailBuilder withClock(long clock) {
            this.clock = clock;
            return this;
        }

        public AdviseDetailBuilder withReplyClock(long replyClock) {
            this.replyClock = replyClock;
            return this;
        }

        public AdviseDetailBuilder withReply(String reply) {
            this.reply = reply;
            return this;
        }

        public AdviseDetailBuilder withUnReadable(boolean unreadable) {
            this.unreadable = unreadable;
            return this;
        }

        public AdviseDetailBuilder withAdviseType(String adviseType) {
            this.adviseType = adviseType;
            return this;
        }

        /**
         * Stores the list reference as given; build does not copy it.
         */
        public AdviseDetailBuilder withReplies(List<ReplyInfo> replies) {
            this.replies = replies;
            return this;
        }

        /**
         * May be called more than once; each call builds a new AdviseDetail from the builder's
         * current values.
         */
        public AdviseDetail build() {
            return new AdviseDetail(this);
        }
    }
}
