/*
 * Inflates a progress layout into the given parent once, at construction. setVisibility shows or
 * hides the layout and starts or stops the endless spin of its image together.
 */
package com.lanveria.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import com.lanveria.coreLib.R$id;
import com.lanveria.coreLib.R$layout;

/**
 * Loading overlay over the engine view, with a turning image while visible.
 */
public class LoadingView {
    private final View mView;
    private final View mImgAnim;

    public LoadingView(Activity activity, FrameLayout parent) {
        // Inflating with attachToRoot set to false applies the parent's layout params, while the
        // view itself is attached explicitly on the next line.
        mView = LayoutInflater.from(activity).inflate(R$layout.progress, parent, false);
        mImgAnim = mView.findViewById(R$id.imgAnim);
        parent.addView(mView);
    }

    public void setVisibility(int visibility) {
        mView.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            // Makes one full turn per second around the image's centre at constant speed, repeated
            // forever. Each call that makes the view visible replaces any running spin with a new
            // one.
            RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(1000);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            mImgAnim.startAnimation(anim);
        } else {
            mImgAnim.clearAnimation();
        }
    }
}
