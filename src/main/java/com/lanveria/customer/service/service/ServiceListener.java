package com.lanveria.customer.service.service;

/**
 * Trace of what a client does: status lines, failures and arriving messages.
 */
public interface ServiceListener {

    void onStatus(String handleId, String statusMessage);

    void onFailure(String handleId, String exceptionMessage, Exception e);

    void onMessage(String handleId, String message);
}
