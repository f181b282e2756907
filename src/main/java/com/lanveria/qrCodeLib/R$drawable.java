package com.lanveria.qrCodeLib;

/**
 * Constant integer resource ids for the library's drawable images.
 */
public final class R$drawable {
    public static final int kuang = 2131100035;
    public static final int line = 2131100036;
    public static final int scan_field = 2131100064;
}
