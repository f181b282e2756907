package com.lanveria.customer.service.main;

/**
 * State of the host game as the chat sees it. Acks and local storage of chat messages run only
 * while it is {@link #RUNNING}.
 */
public class GameState {

    public static final int RUNNING = 3;

    private static int status = RUNNING;

    public static int getStatus() {
        return status;
    }
}
