/*
 * Handles an incoming Firebase Cloud Messaging message after the base service, saving selected
 * data fields to GameSetting and, for one rule id, notifying Lua. Non-empty values of data keys t,
 * sender, ruleId and e go to push_ext, push_sender, ruleId and push_extStr. Empty ones are
 * skipped, which leaves earlier stored values in place. Fallbacks taken from the notification
 * title and body are kept only in locals and are never stored.
 */
package com.lanveria.push;

import android.text.TextUtils;

import com.lanveria.activity.BaseActivity;
import com.lanveria.entity.luaManager.LuaCallManager;
import com.lanveria.firebase.LanveriaFCMService;
import com.lanveria.systemInfo.SystemInfo;
import com.lanveria.utils.GameSetting;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class TexasFCMService extends LanveriaFCMService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("t");
        String sender = data.get("sender");
        String ruleId = data.get("ruleId");
        String extStr = data.get("e");
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (!TextUtils.isEmpty(ruleId)) {
            GameSetting.putString("ruleId", ruleId);
        }
        if (!TextUtils.isEmpty(title)) {
            GameSetting.putString("push_ext", title);
        } else if (notification != null) {
            title = notification.getTitle();
        } else {
            title = "";
        }
        if (!TextUtils.isEmpty(sender)) {
            GameSetting.putString("push_sender", sender);
        } else if (notification != null) {
            sender = notification.getBody();
        } else {
            sender = "";
        }
        if (!TextUtils.isEmpty(extStr)) {
            GameSetting.putString("push_extStr", extStr);
        }
        // Rule id 10017 with a current activity re-initialises SystemInfo's rule id, then calls
        // Lua with key -4 and empty data.
        if ("10017".equals(ruleId) && BaseActivity.getActivity() != null) {
            SystemInfo.initRuleId();
            LuaCallManager.callLua(-4, "");
        }
    }
}
