/*
 * Lets the game's window draw into the short-edge display cutout on Android 9 and later, taking
 * the activity from ContextManager.
 */
package com.lanveria.cutouts;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

import com.lanveria.context.ContextManager;

/**
 * The display cutout (notch): the game draws into the cutout area.
 */
public class CutoutManager {
    private static CutoutManager INSTANCE;

    public static synchronized CutoutManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CutoutManager();
        }
        return INSTANCE;
    }

    public void initCutoutRect() {
        // layoutInDisplayCutoutMode exists only from API 28, so older releases return unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        Activity activity = ContextManager.getInstance().getActivity();
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // The change takes effect only once the attributes are set back on the window.
        activity.getWindow().setAttributes(lp);
    }
}
