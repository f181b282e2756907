/*
 * Plain data row that MessageDao writes to and reads from the MESSAGE table, one field per column.
 * Every field is a boxed type, so a missing value is null here and NULL in the table rather than
 * zero. Type, direct and status are kept as raw integers, and sourceUri as text; any conversion to
 * richer types happens outside this class.
 */
package com.lanveria.customer.service.domain;

// Entity of the greenDAO schema of the chat's local store, laid out as greenDAO's generator writes it.

/**
 * Entity mapped to table "MESSAGE": one stored chat row, owned by the client key in "from".
 */
public class Message {

    /**
     * Null until the row is inserted; MessageDao.updateKeyAfterInsert then writes the generated
     * row id back.
     */
    private Long id;
    private String from;
    /**
     * Raw integer code; no check here that it maps to a known kind.
     */
    private Integer type;
    private Integer direct;
    private Integer status;
    private Long msgTime;
    private Long pullmsgTime;
    private String content;
    private String sourceUri;
    private String uploadUrl;
    private Integer voiceLength;

    public Message() {
    }

    /**
     * Arguments follow the column order 0 to 10, which MessageDao.readEntity relies on when it
     * builds an entity from a cursor.
     */
    public Message(Long id, String from, Integer type, Integer direct, Integer status, Long msgTime, Long pullmsgTime, String content, String sourceUri, String uploadUrl, Integer voiceLength) {
        this.id = id;
        this.from = from;
        this.type = type;
        // Status holds whatever integer the caller stored; this class does not check its range.
        this.direct = direct;
        this.status = status;
        this.msgTime = msgTime;
        this.pullmsgTime = pullmsgTime;
        this.content = content;
        this.sourceUri = sourceUri;
        this.uploadUrl = uploadUrl;
        this.voiceLength = voiceLength;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getDirect() {
        return direct;
    }

    public void setDirect(Integer direct) {
        this.direct = direct;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(Long msgTime) {
        this.msgTime = msgTime;
    }

    public Long getPullmsgTime() {
        return pullmsgTime;
    }

    public void setPullmsgTime(Long pullmsgTime) {
        this.pullmsgTime = pullmsgTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSourceUri() {
        return sourceUri;
    }

    public void setSourceUri(String sourceUri) {
        this.sourceUri = sourceUri;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public Integer getVoiceLength() {
        // Null when the column is NULL, as for any message that was saved without a length.
        return voiceLength;
    }

    public void setVoiceLength(Integer voiceLength) {
        this.voiceLength = voiceLength;
    }

}
