/*
 * Cocos2d-x activity that hooks the app's singleton managers into the Android lifecycle. onCreate
 * configures the engine view. Then initialize stores this instance statically and in the context
 * manager before it runs the other managers' setup in a fixed order, with the ad manager last.
 * Later callbacks pass new intents and permission results to their managers, and callers drive the
 * loading overlay and start dialog through the public methods.
 */
package com.lanveria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanveria.ad.AdmobileManager;
import com.lanveria.context.ContextManager;
import com.lanveria.cutouts.CutoutManager;
import com.lanveria.entity.Constants;
import com.lanveria.facebook.AppLinksManager;
import com.lanveria.firebase.Crashlytics;
import com.lanveria.luaCall.LuaCall;
import com.lanveria.permission.PermissionManager;
import com.lanveria.utils.ClassUtils;
import com.lanveria.widget.LoadingView;
import com.lanveria.widget.StartDialog;
import com.lanveria.zxing.QrCodeProcess;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BaseActivity extends Cocos2dxActivity {
    protected static BaseActivity mActivity;
    protected LuaCall mLuaCall;
    private LoadingView mLoadingView;
    public StartDialog mStartDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate; the screen and touch settings below are applied after the
        // base class has run.
        setEnableVirtualButton(false);
        super.onCreate(savedInstanceState);
        setKeepScreenOn(true);
        setMultipleTouchEnabled(false);
        initialize(savedInstanceState);
        // The ad manager is started only after every step of initialize has finished.
        AdmobileManager.getInstance().init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ClassUtils.isClassExist("com.lanveria.ad.AdmobileManager")) {
            AdmobileManager.getInstance().releaseService();
        }
    }

    private void initialize(Bundle savedInstanceState) {
        // Published before any manager call below, so anything those calls reach through
        // getActivity() or ContextManager already sees this activity.
        mActivity = this;
        ContextManager.getInstance().setContext(this);
        Constants.init();
        initStartDialog(savedInstanceState);
        AppLinksManager.getInstance().initIntent();
        if (mLuaCall == null) {
            mLuaCall = LuaCall.getInstance();
        }
        mLuaCall.init();
        // libLoadedErr is not declared in this class; a non-null value is reported only when
        // ClassUtils finds the Crashlytics class.
        if (libLoadedErr != null && ClassUtils.isClassExist("com.lanveria.firebase.Crashlytics")) {
            Crashlytics.reportCrash(libLoadedErr);
        }
        if (ClassUtils.isClassExist("com.lanveria.zxing.QrCodeProcess")) {
            QrCodeProcess.getInstance().generateQRCode(null, "{}");
        }
        CutoutManager.getInstance().initCutoutRect();
    }

    /**
     * Acts only if mStartDialog is already non-null when onCreate reaches it. The dismiss callback
     * later clears the field, and after that dismissStartDialog does nothing.
     */
    protected void initStartDialog(Bundle savedInstanceState) {
        if (this.mStartDialog != null) {
            this.mStartDialog.show();
            this.mStartDialog.startAnim();
            this.mStartDialog.setDismissCallFunc(new StartDialog.DismissCallFunc() {
                @Override
                public void onDismiss() {
                    BaseActivity.this.mStartDialog = null;
                }
            });
        }
    }

    public static BaseActivity getActivity() {
        return mActivity;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return this new intent instead of the launch one, so the
        // initIntent call that follows can read it.
        setIntent(intent);
        AppLinksManager.getInstance().initIntent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void showLoading() {
        // Created on the first show with the inherited mFrameLayout and reused afterwards;
        // hideLoading is a no-op until then.
        if (this.mLoadingView == null) {
            this.mLoadingView = new LoadingView(mActivity, this.mFrameLayout);
        }
        this.mLoadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        if (this.mLoadingView != null) {
            this.mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards the engine result only while the dialog is still referenced; after its dismiss
     * callback runs, the result is ignored.
     */
    public void dismissStartDialog(int result) {
        if (this.mStartDialog != null) {
            this.mStartDialog.setEngineReady(result);
        }
    }
}
