package com.lanveria.customer.service.main;

/**
 * Holds the user params JSON the game hands over when the chat is opened (nickname, vipLevel,
 * gameName, accountType, userID, ...); ConversationClient sends them in the chat-ready client info.
 */
public class LanveriaCustomerServiceManager {

    private static LanveriaCustomerServiceManager instance;

    private String params = "{}";

    public static synchronized LanveriaCustomerServiceManager getInstance() {
        if (instance == null) {
            instance = new LanveriaCustomerServiceManager();
        }
        return instance;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
