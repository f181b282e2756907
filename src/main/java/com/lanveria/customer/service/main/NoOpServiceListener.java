/*
 * Implements the three ServiceListener callbacks with empty bodies, discarding status, failure and
 * message events.
 */
package com.lanveria.customer.service.main;

import com.lanveria.customer.service.service.ServiceListener;

public class NoOpServiceListener implements ServiceListener {

    @Override
    public void onStatus(String handleId, String statusMessage) {
    }

    @Override
    public void onFailure(String handleId, String exceptionMessage, Exception e) {
    }

    @Override
    public void onMessage(String handleId, String message) {
    }

}
