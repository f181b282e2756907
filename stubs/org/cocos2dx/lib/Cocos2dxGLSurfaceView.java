// Stand-in for the cocos2d-x GL view: a plain focusable view (no GL) that takes the back key
// and hands it to Lua, as the engine's view does, and closes the soft keyboard like the
// engine's closeIMEKeyboard.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Cocos2dxGLSurfaceView extends View {
    private static Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
        mCocos2dxGLSurfaceView = this;
    }

    public void setMultipleTouchEnabled(boolean value) {
        // This stand-in takes no touches, so the setting has nothing to change.
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Cocos2dxLuaJavaBridge.onKeyBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static void closeIMEKeyboard() {
        final Cocos2dxGLSurfaceView view = mCocos2dxGLSurfaceView;
        if (view == null) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.requestFocus();
            }
        });
    }
}
