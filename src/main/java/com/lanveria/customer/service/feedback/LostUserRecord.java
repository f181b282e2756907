/*
 * Mutable record of one lost-account case, filled through setters and rendered as JSON by
 * toString. setErrorInfo keeps the raw comma text and also a split list that hasError searches.
 * getFormattedTime derives display text from clock once and caches it. Two records are equal when
 * their classes and recordIds match, and clone gives each copy its own error list.
 */
package com.lanveria.customer.service.feedback;

import android.text.TextUtils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LostUserRecord implements Cloneable {
    private int recordId;
    private long lostMid;
    private String lostTime;
    private long lostChip;
    private String firstLoginTime;
    private String lastLoginTime;
    private long lastChip;
    private long bank;
    private String ip;
    private String formattedTime;
    private long clock;
    private boolean unreadable;
    private String errorInfo;
    private String status;
    /**
     * Minute-precision formatter held per instance; clone leaves the copy sharing this same
     * formatter object.
     */
    private Format timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Starts empty, is rebuilt by each setErrorInfo call, and clone gives the copy its own list
     * instead of sharing this one.
     */
    private List<String> errorList = new ArrayList<String>();
    /**
     * Filled by the first getFormattedTime call. It is separate from formattedTime, which only
     * setFormattedTimeText changes.
     */
    private String cachedTime;

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getRecordId() {
        return this.recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public long getLostMid() {
        return this.lostMid;
    }

    public void setLostMid(long lostMid) {
        this.lostMid = lostMid;
    }

    public String getLostTime() {
        return this.lostTime;
    }

    public void setLostTime(String lostTime) {
        this.lostTime = lostTime;
    }

    public long getLostChip() {
        return this.lostChip;
    }

    public void setLostChip(long lostChip) {
        this.lostChip = lostChip;
    }

    public String getFirstLoginTime() {
        return this.firstLoginTime;
    }

    public void setFirstLoginTime(String firstLoginTime) {
        this.firstLoginTime = firstLoginTime;
    }

    public String getLastLoginTime() {
        return this.lastLoginTime;
    }

    public void setLastLoginTime(String lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public long getLastChip() {
        return this.lastChip;
    }

    public void setLastChip(long lastChip) {
        this.lastChip = lastChip;
    }

    public long getBank() {
        return this.bank;
    }

    public void setBank(long bank) {
        this.bank = bank;
    }

    public String getIp() {
        return this.ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setReservedCount(int reservedCount) {
    }

    public void setReservedNote(String reservedNote) {
    }

    public void setReservedTag(String reservedTag) {
    }

    public void setReservedLabel(String reservedLabel) {
    }

    public String getFormattedTimeText() {
        return this.formattedTime;
    }

    public void setFormattedTimeText(String formattedTime) {
        this.formattedTime = formattedTime;
    }

    public long getClock() {
        return this.clock;
    }

    public void setClock(long clock) {
        this.clock = clock;
    }

    public boolean isUnReadable() {
        return this.unreadable;
    }

    public void setUnReadable(boolean unReadable) {
        this.unreadable = unReadable;
    }

    public String getErrorInfo() {
        return this.errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        // Replaces the list instead of appending to it. "x,y" gives [x, y], and "a,,b" keeps an
        // empty middle entry. null or "" leaves the list empty, while errorInfo still stores the
        // value as given.
        this.errorInfo = errorInfo;
        this.errorList.clear();
        if (!TextUtils.isEmpty(errorInfo)) {
            for (String error : errorInfo.split(",")) {
                this.errorList.add(error);
            }
        }
    }

    /**
     * Matches whole entries exactly and case-sensitively: after setErrorInfo("x, y") the list is
     * [x, " y"], so hasError("y") is false.
     */
    public boolean hasError(String errorType) {
        if (this.errorList != null) {
            return this.errorList.contains(errorType);
        }
        return false;
    }

    /**
     * clock is read as seconds and multiplied into milliseconds, so clock 60 formats 60000 ms. The
     * first result is cached, and setClock calls after that do not change the returned text.
     */
    public String getFormattedTime() {
        if (TextUtils.isEmpty(this.cachedTime)) {
            this.cachedTime = this.timeFormat.format(this.clock * 1000);
        }
        return this.cachedTime;
    }

    @Override
    public LostUserRecord clone() throws CloneNotSupportedException {
        // super.clone copies every field, including cachedTime and the formatter; only errorList
        // is replaced by a new list holding the same strings.
        LostUserRecord record = (LostUserRecord) super.clone();
        record.errorList = new ArrayList<String>(this.errorList);
        return record;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the class and recordId count, so two records with the same id and different data
        // are equal.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return this.recordId == ((LostUserRecord) obj).getRecordId();
    }

    @Override
    public String toString() {
        JSONObject seriObj = null;
        try {
            seriObj = new JSONObject();
            seriObj.put("lost_mid", getLostMid());
            seriObj.put("lost_time", getLostTime());
            seriObj.put("lost_chip", getLostChip());
            seriObj.put("ip", getIp());
            seriObj.put("last_chip", getLastChip());
            seriObj.put("first_login_time", getFirstLoginTime());
            seriObj.put("last_login_time", getLastLoginTime());
            seriObj.put("bank", getBank());
            seriObj.put("clock", getClock());
            seriObj.put("isUnReadable", isUnReadable());
            seriObj.put("error_info", getErrorInfo());
            seriObj.put("status", getStatus());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return seriObj.toString();
    }
}
