package com.lanveria.customer.service.model;

/**
 * Header row of one entry in the feedback lists: left = number, right = date; the badge marks a
 * reply not read yet.
 */
public class CommentGroup {
    private String leftText;
    private String rightText;
    private boolean badge;

    public CommentGroup(String leftText, String rightText, boolean badge) {
        this.leftText = leftText;
        this.rightText = rightText;
        this.badge = badge;
    }

    public String getLeftText() {
        return leftText;
    }

    public String getRightText() {
        return rightText;
    }

    public boolean hasBadge() {
        return badge;
    }

    public void setBadge(boolean badge) {
        this.badge = badge;
    }
}
