package com.lanveria.qrCodeLib;

/**
 * Constant integer resource id for the library's single layout, capture.
 */
public final class R$layout {
    public static final int capture = 2131361868;
}
