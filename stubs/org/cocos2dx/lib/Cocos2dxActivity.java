// Stand-in for the customised cocos2d-x engine activity. No native engine runs here: the
// content is an empty frame layout (mFrameLayout) holding a plain Cocos2dxGLSurfaceView, and
// activity results go to the listeners registered with Cocos2dxHelper, as in the engine.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {
    /** Set by the game once Lua has received the app info. */
    public static boolean isEngineLoaded = false;
    /** The native library load error; null when it loaded (no native library is loaded here). */
    protected String libLoadedErr = null;
    protected FrameLayout mFrameLayout;
    protected Cocos2dxGLSurfaceView mGLSurfaceView;
    private boolean mEnableVirtualButton = true;

    public void setEnableVirtualButton(boolean value) {
        mEnableVirtualButton = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        mFrameLayout.addView(mGLSurfaceView);
        setContentView(mFrameLayout);
        if (!mEnableVirtualButton) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public void setKeepScreenOn(boolean value) {
        mGLSurfaceView.setKeepScreenOn(value);
    }

    public void setMultipleTouchEnabled(boolean value) {
        mGLSurfaceView.setMultipleTouchEnabled(value);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (android.preference.PreferenceManager.OnActivityResultListener listener
                : Cocos2dxHelper.getOnActivityResultListeners()) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
