/*
 * Integer resource IDs for three view IDs in the core library.
 */
package com.lanveria.coreLib;

public final class R$id {
    public static final int container = 2131165519;
    public static final int imgAnim = 2131165563;
    public static final int text = 2131165687;
}
