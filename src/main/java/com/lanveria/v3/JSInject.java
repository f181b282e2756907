package com.lanveria.v3;

/**
 * Start-up hook of the JS injection module. The game side creates no web view, so there is
 * nothing to inject into at start; init only marks the module as started.
 */
public class JSInject {
    private static boolean sInited;

    public static void init() {
        sInited = true;
    }
}
