package com.lanveria.customer.service.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A red dot laid over the top-right corner of a target view. The target is wrapped in a
 * FrameLayout the first time, so the dot can sit on top of it.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        super(context);
        int size = (int) (8 * context.getResources().getDisplayMetrics().density);
        setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.TOP));
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        setBackground(dot);
        setVisibility(View.GONE);
    }

    public void setTargetView(View target) {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (target == null || target.getParent() == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent instanceof FrameLayout) {
            parent.addView(this);
            return;
        }
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        frame.addView(this);
        parent.addView(frame, index, params);
    }

    /**
     * Colour of the badge's text; returns this for chaining.
     */
    public BadgeView setBadgeColor(int color) {
        setTextColor(color);
        return this;
    }

    public void setBadgeVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isBadgeVisible() {
        return getVisibility() == View.VISIBLE;
    }
}
