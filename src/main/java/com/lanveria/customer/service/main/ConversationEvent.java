package com.lanveria.customer.service.main;

import android.os.Bundle;

/**
 * A request for ConversationClient.sendEvent: what to send, with its values ("end_type",
 * "seq_id") in extras.
 */
public class ConversationEvent {

    private ConversationClient.MessageType type;

    private Bundle extras;

    public ConversationEvent(ConversationClient.MessageType type, Bundle extras) {
        this.type = type;
        this.extras = extras;
    }

    public ConversationClient.MessageType getType() {
        return type;
    }

    public Bundle getExtras() {
        return extras;
    }
}
