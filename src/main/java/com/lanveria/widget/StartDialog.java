/*
 * A full-screen splash dialog that waits for two separate signals: its animation has completed and
 * the engine is ready. Both signals are recorded on the UI thread, and whichever comes second
 * triggers the dismissal and the callback. The animation hooks have empty bodies here, so the
 * dialog closes only after onAnimComplete has run.
 */
package com.lanveria.widget;

import android.app.Activity;
import android.app.Dialog;

/**
 * Full-screen splash. It closes once its animation has completed and the engine is ready, then
 * calls the dismiss callback.
 */
public class StartDialog extends Dialog {
    public interface DismissCallFunc {
        void onDismiss();
    }

    private final Activity mActivity;
    private DismissCallFunc mDismissCallFunc;
    private boolean mAnimComplete;
    private boolean mEngineReady;

    public StartDialog(Activity context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mActivity = context;
        // The back key cannot close the splash, so only dismissIfDone ends it.
        setCancelable(false);
    }

    public void setDismissCallFunc(DismissCallFunc func) {
        mDismissCallFunc = func;
    }

    public void startAnim() {
        showAnim();
    }

    public void showAnim() {
    }

    public void releaseAnim() {
    }

    protected void onAnimComplete() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both flags are written and read only on the UI thread through runOnUiThread, so
                // the two signals are checked in sequence and cannot interleave.
                mAnimComplete = true;
                dismissIfDone();
            }
        });
    }

    /** Called from Lua's thread once the engine has loaded. */
    public void setEngineReady(int result) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEngineReady = true;
                dismissIfDone();
            }
        });
    }

    private void dismissIfDone() {
        // isShowing keeps a repeated signal that arrives after dismissal from running the callback
        // again.
        if (mAnimComplete && mEngineReady && isShowing()) {
            releaseAnim();
            dismiss();
            if (mDismissCallFunc != null) {
                mDismissCallFunc.onDismiss();
            }
        }
    }
}
