/*
 * Integer resource IDs for two string values used by the ad library.
 */
package com.lanveria.admobileLib;

public final class R$string {
    public static final int af_key = 2131558427;
    public static final int facebook_app_id = 2131558900;
}
