package com.lanveria.customer.service.utils;

import android.content.Context;

public class DensityUtil {

    /**
     * dp to pixels, rounded: 15 dp at density 2.0 gives 30.
     */
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
