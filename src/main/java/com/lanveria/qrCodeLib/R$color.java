/*
 * Constant integer resource ids for the library's colour resources, one constant per named colour.
 */
package com.lanveria.qrCodeLib;

public final class R$color {
    public static final int possible_result_points = 2130968775;
    public static final int result_view = 2130968788;
    public static final int viewfinder_frame = 2130968815;
    public static final int viewfinder_laser = 2130968816;
    public static final int viewfinder_mask = 2130968817;
}
