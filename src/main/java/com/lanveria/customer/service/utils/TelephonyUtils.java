/*
 * Keeps the SIM operator name in one process-wide instance, read when that instance is first
 * built.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyUtils {

    private static TelephonyUtils instance;

    /** SIM operator name, "" without a SIM. */
    public String operator = "";

    private TelephonyUtils(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null name leaves operator at "".
        if (manager != null && manager.getSimOperatorName() != null) {
            operator = manager.getSimOperatorName();
        }
    }

    public static synchronized TelephonyUtils getInstance(Context context) {
        if (instance == null) {
            // The name is read only on the first call, so a SIM change after that is not seen.
            instance = new TelephonyUtils(context.getApplicationContext());
        }
        return instance;
    }
}
