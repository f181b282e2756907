package com.lanveria.cutouts;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.lanveria.context.ContextManager;

import java.util.List;

/**
 * The display cutout (notch). The game draws into the cutout area; the rectangle is read once the
 * window is attached, as the insets are known only then.
 */
public class CutoutManager {
    private static CutoutManager INSTANCE;
    private final Rect mCutoutRect = new Rect();

    public static synchronized CutoutManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CutoutManager();
        }
        return INSTANCE;
    }

    public void initCutoutRect() {
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        Activity activity = ContextManager.getInstance().getActivity();
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        activity.getWindow().setAttributes(lp);
        final View decor = activity.getWindow().getDecorView();
        decor.post(new Runnable() {
            @Override
            public void run() {
                WindowInsets insets = decor.getRootWindowInsets();
                DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
                if (cutout != null) {
                    List<Rect> rects = cutout.getBoundingRects();
                    if (!rects.isEmpty()) {
                        mCutoutRect.set(rects.get(0));
                    }
                }
            }
        });
    }

    /** The cutout's bounds in window pixels; empty when there is none. */
    public Rect getCutoutRect() {
        return mCutoutRect;
    }
}
