/*
 * One report record, created through ReportInfoBuilder and serialized to JSON by toString. The
 * builder fills empty uid, gid and station arguments from ConversationClient's config. Apart from
 * unreadable, every field is final and set once from the builder.
 */
package com.lanveria.customer.service.feedback;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.lanveria.customer.service.main.ConversationClient;

public class ReportInfo {
    private final int recordId;
    private final String gid;
    private final String stationId;
    private final String reportType;
    private final String reportContent;
    private final String reportPics;
    private final String reportMid;
    private final String reply;
    private final long clock;
    private boolean unreadable;

    /**
     * Reachable only through ReportInfoBuilder.build; copies each builder value into the matching
     * field.
     */
    private ReportInfo(ReportInfoBuilder builder) {
        this.recordId = builder.recordId;
        this.gid = builder.gid;
        this.stationId = builder.stationId;
        this.reply = builder.reply;
        this.clock = builder.clock;
        this.reportMid = builder.reportMid;
        this.reportType = builder.reportType;
        this.reportContent = builder.reportContent;
        this.reportPics = builder.reportPics;
        this.unreadable = builder.unreadable;
    }

    public int getRecordId() {
        return this.recordId;
    }

    public String getGid() {
        return this.gid;
    }

    public String getStationId() {
        return this.stationId;
    }

    public long getClock() {
        return this.clock;
    }

    public String getReportMid() {
        return this.reportMid;
    }

    public String getReportType() {
        return this.reportType;
    }

    public String getReportContent() {
        return this.reportContent;
    }

    public String getReportPics() {
        return this.reportPics;
    }

    public String getReply() {
        return this.reply;
    }

    public boolean isUnReadable() {
        return this.unreadable;
    }

    @Override
    public String toString() {
        JSONObject seriObj = null;
        try {
            seriObj = new JSONObject();
            seriObj.put("id", getRecordId());
            seriObj.put("gid", getGid());
            // The gid value is written a second time under site_id, so readers keyed on either
            // name find it.
            seriObj.put("site_id", getGid());
            seriObj.put("station_id", getStationId());
            seriObj.put("reply", getReply());
            seriObj.put("report_mid", getReportMid());
            seriObj.put("report_type", getReportType());
            seriObj.put("clock", getClock());
            seriObj.put("report_content", getReportContent());
            seriObj.put("report_pics", getReportPics());
            seriObj.put("isUnReadable", isUnReadable());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return seriObj.toString();
    }

    /**
     * Chained with-calls set the values; unset ones keep Java defaults such as recordId 0, clock 0
     * and reportType null.
     */
    public static class ReportInfoBuilder {
        private String uid;
        private String gid;
        private String stationId;
        private int recordId;
        private String reportMid;
        private String reportContent;
        private String reportPics;
        private String reportType;
        private String reply;
        private long clock;
        private boolean unreadable;

        // empty arguments fall back to the client's configured values
        public ReportInfoBuilder(String uid, String gid, String stationId) {
            // The gid fallback reads the config's site id: new ReportInfoBuilder("u1", "", "st")
            // keeps "u1" and "st" and takes gid from getSiteId().
            this.uid = TextUtils.isEmpty(uid) ? ConversationClient.getInstance().getConfig().getUid() : uid;
            this.gid = TextUtils.isEmpty(gid) ? ConversationClient.getInstance().getConfig().getSiteId() : gid;
            this.stationId = TextUtils.isEmpty(stationId) ? ConversationClient.getInstance().getConfig().getStationId() : stationId;
        }

        public ReportInfoBuilder withRecordId(int recordId) {
            this.recordId = recordId;
            return this;
        }

        public ReportInfoBuilder withReportMid(String reportMid) {
            this.reportMid = reportMid;
            return this;
        }

        public ReportInfoBuilder withReportContent(String reportContent) {
            this.reportContent = reportContent;
            return this;
        }

        public ReportInfoBuilder withReportPics(String reportPics) {
            this.reportPics = reportPics;
            return this;
        }

        public ReportInfoBuilder withClock(long clock) {
            this.clock = clock;
            return this;
        }

        public ReportInfoBuilder withReportType(String reportType) {
            this.reportType = reportType;
            return this;
        }

        public ReportInfoBuilder withReply(String reply) {
            this.reply = reply;
            return this;
        }

        public ReportInfoBuilder withUnReadable(boolean unreadable) {
            this.unreadable = unreadable;
            return this;
        }

        /**
         * Each call returns a new ReportInfo built from the builder's current values.
         */
        public ReportInfo build() {
            return new ReportInfo(this);
        }
    }
}
