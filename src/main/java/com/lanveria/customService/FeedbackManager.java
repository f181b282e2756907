package com.lanveria.customService;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanveria.context.ContextManager;
import com.lanveria.customer.service.activity.VipChatActivity;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.LanveriaCustomerServiceManager;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.ChatHttpService;
import com.lanveria.entity.luaManager.LuaCallManager;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;

/**
 * Bridge from the game's Lua calls into the customer-service chat. roomID is the JSON the game
 * sends: the keys of the "lanveria_im_infos" bundle (host, port, gameId, siteId, stationId, role,
 * qos, keepalive, timeout, cleanSession, retain, ssl, sslKey, userName, userPwd, nickName,
 * avatarUri, commentShow, timeOrder, apppear, inform, comment, contactMode), httpPort for the
 * HTTP API on host, and the user fields LanveriaCustomerServiceManager serves (nickname,
 * vipLevel, userID, ...).
 */
public class FeedbackManager {

    public FeedbackManager() {
    }

    public void openCustomerService(String roomID) {
        try {
            JSONObject room = new JSONObject(roomID);
            setServer(room);
            LanveriaCustomerServiceManager.getInstance().setParams(roomID);

            Bundle infos = new Bundle();
            String[] texts = {"host", "port", "gameId", "siteId", "stationId", "role", "sslKey",
                    "userName", "userPwd", "nickName", "avatarUri", "commentShow"};
            for (String name : texts) {
                infos.putString(name, room.optString(name));
            }
            infos.putInt("qos", room.optInt("qos", 1));
            infos.putInt("keepalive", room.optInt("keepalive", 60));
            infos.putInt("timeout", room.optInt("timeout", 1000));
            infos.putBoolean("cleanSession", room.optBoolean("cleanSession", true));
            String[] flags = {"retain", "ssl", "timeOrder", "apppear", "inform", "comment", "contactMode"};
            for (String name : flags) {
                infos.putBoolean(name, room.optBoolean(name, false));
            }

            Activity activity = ContextManager.getInstance().getActivity();
            Intent intent = new Intent(activity, VipChatActivity.class);
            intent.putExtra("lanveria_im_infos", infos);
            activity.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies on key with the number of offline messages, "0" when the request fails.
     */
    public void getOfflineMsgNum(final int key, String roomID) {
        JSONObject room;
        try {
            room = new JSONObject(roomID);
        } catch (JSONException e) {
            LuaCallManager.callLua(key, "0");
            return;
        }
        setServer(room);
        ChatHttpService.getOfflineMessageNum(room.optString("gameId"), room.optString("siteId"),
                room.optString("stationId"), new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        LuaCallManager.callLua(key, "0");
                    }

                    @Override
                    public void onResponse(String response) {
                        int num = 0;
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.optInt("code", -1) == 0) {
                                num = json.optInt("num", 0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        LuaCallManager.callLua(key, String.valueOf(num));
                    }
                });
    }

    private void setServer(JSONObject room) {
        Constant.setServer(room.optString("host"), room.optString("httpPort"));
    }
}
