/*
 * Main activity that sets up the Lua bridge and JS injection, and logs an app start event when the
 * analytics class is present. It stores push fields from its intent in GameSetting under the same
 * keys the messaging service uses, both on creation and on each new intent. A start dialog is made
 * only on a fresh launch. Destroying the activity ends the whole process.
 */
package com.lanveria.texas.poker.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanveria.activity.BaseActivity;
import com.lanveria.firebase.Analytics;
import com.lanveria.luaCall.LuaCommutication;
import com.lanveria.mttNotify.MttManager;
import com.lanveria.netWork.NetWorkMonitorManager;
import com.lanveria.utils.ClassUtils;
import com.lanveria.utils.GameSetting;
import com.lanveria.v3.JSInject;
import com.lanveria.widget.AppStartDialog;

public class PokerActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mLuaCall = LuaCommutication.getInstance();
		super.onCreate(savedInstanceState);
		JSInject.init();
		resolveIntent();



		// Checking by class name lets the event be skipped when the analytics class is absent from
		// the build.
		if(ClassUtils.isClassExist("com.lanveria.firebase.Analytics")){
			Analytics.logEvent("app_start");
		}
	}

	@Override
	protected void initStartDialog(Bundle savedInstanceState) {
		// A fresh start creates an AppStartDialog, while a restore with saved state sets
		// mStartDialog to null before the base method runs.
		if (savedInstanceState == null) {
			mStartDialog = new AppStartDialog(this);
		} else {
			mStartDialog = null;
		}
		super.initStartDialog(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// resolveIntent reads getIntent(), so it sees this new intent only if it has been set as
		// the activity's intent.
		resolveIntent();
	}

	private void resolveIntent() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		int notify = intent.getIntExtra("mttNotify", 0);
		// Any positive mttNotify extra sets MttManager.notifyResult to 1, while zero or a missing
		// extra leaves it unchanged.
		if (notify > 0) {
			MttManager.notifyResult = 1;
		}
		String title = bundle.getString("t");
		String sender = bundle.getString("sender");
		String ruleId = bundle.getString("ruleId");
		String extStr = bundle.getString("e");
		if (!TextUtils.isEmpty(ruleId)) {
			GameSetting.putString("ruleId", ruleId);
		}
		if (!TextUtils.isEmpty(title)) {
			GameSetting.putString("push_ext", title);
		}
		if (!TextUtils.isEmpty(sender)) {
			GameSetting.putString("push_sender", sender);
		}
		if (!TextUtils.isEmpty(extStr)) {
			GameSetting.putString("push_extStr", extStr);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NetWorkMonitorManager.release();
		// Killing its own process after releasing the network monitor means no part of the app
		// outlives this activity.
		android.os.Process.killProcess(android.os.Process.myPid());
	};
}
