package com.lanveria.v3;

/**
 * Start-up hook of the JS injection module. The game side creates no web view, so there is
 * nothing to inject into at start and init does nothing.
 */
public class JSInject {
    public static void init() {
    }
}
