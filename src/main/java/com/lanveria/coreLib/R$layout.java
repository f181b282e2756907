/*
 * Integer resource IDs for two layouts in the core library.
 */
package com.lanveria.coreLib;

public final class R$layout {
    public static final int lanveria_toast = 2131361865;
    public static final int progress = 2131361896;
}
