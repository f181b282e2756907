package com.lanveria.qrCodeLib;

/**
 * Constant integer resource id for the library's one raw resource, beep.
 */
public final class R$raw {
    public static final int beep = 2131492864;
}
