/*
 * Builds a horizontal header row in code: a left text, a right text and an arrow image, all
 * centred vertically. Callers set both texts and the arrow's drawable, and getLeftTextView hands
 * out the left text view for further styling.
 */
package com.lanveria.customer.service.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Group header of the feedback lists: left text, right text and an up/down arrow.
 */
public class ExpandedParentLayout extends LinearLayout {
    private TextView leftText;
    private TextView rightText;
    private ImageView img;

    public ExpandedParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        leftText = new TextView(context);
        rightText = new TextView(context);
        img = new ImageView(context);
        // Width 0 with weight 1 lets the left text take all the space the right text and the arrow
        // leave, which pushes those two to the right edge.
        addView(leftText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(rightText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(img, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLeftText(String text) {
        leftText.setText(text);
    }

    public void setRightText(String text) {
        rightText.setText(text);
    }

    public void setImg(int drawableRes) {
        // drawableRes is a drawable resource id, set as given.
        img.setImageResource(drawableRes);
    }

    public TextView getLeftTextView() {
        return leftText;
    }
}
