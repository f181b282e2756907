package com.lanveria.customer.service.main;

/**
 * Values the connection falls back to when the chat's bundle leaves a setting out.
 */
public class ConnectionDefaults {

    /** A user name or password equal to this is not sent to the broker. */
    public static final String UNSET = "";
}
