package com.lanveria.customer.service.model;

import com.lanveria.customer.service.feedback.ReplyInfo;

import java.util.List;

/**
 * Detail of one message, report or appeal: what the user sent and the service's answer
 * (callback = the single reply text, replies = the reply thread when there is one).
 */
public class CommentHistory {
    private String id;
    private String title;
    private String type;
    private String content;
    private String phoneNum;
    private String email;
    private String callback;
    private List<ReplyInfo> replies;

    public CommentHistory(String id, String title, String type, String content, String phoneNum,
            String email, String callback, List<ReplyInfo> replies) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.content = content;
        this.phoneNum = phoneNum;
        this.email = email;
        this.callback = callback;
        this.replies = replies;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getEmail() {
        return email;
    }

    public String getCallback() {
        return callback;
    }

    public List<ReplyInfo> getReplies() {
        return replies;
    }
}
