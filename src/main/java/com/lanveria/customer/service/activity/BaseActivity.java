package com.lanveria.customer.service.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.api.RequestHelper;
import com.lanveria.customer.service.client.mqttv3.IMqttActionListener;
import com.lanveria.customer.service.client.mqttv3.IMqttToken;
import com.lanveria.customer.service.client.mqttv3.MqttException;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.main.ActionCallback;
import com.lanveria.customer.service.main.ChatAdapter;
import com.lanveria.customer.service.main.ChatMqttCallback;
import com.lanveria.customer.service.main.ClientConfig;
import com.lanveria.customer.service.main.ClientRegistry;
import com.lanveria.customer.service.main.ClientSession;
import com.lanveria.customer.service.main.ConversationClient;
import com.lanveria.customer.service.main.ConversationEvent;
import com.lanveria.customer.service.utils.ChatHttpService;

import java.util.List;

/**
 * Base of the customer-service screens. It holds the chat of the screen that calls startChat:
 * the client, the list and its adapter, the HTTP service and the MQTT callback, and it receives
 * the callbacks of ChatMqttCallback, ChatAdapter and ChatHttpService.
 */
public class BaseActivity extends Activity {

    /** The customer-service screen in front; ConversationClient.getInstance() is built from it. */
    public static BaseActivity currentActivity;

    /** The chat screen while it exists; without one, incoming messages are dropped. */
    public static BaseActivity mChatActivity;

    /** Labels of the report types, the same texts the report type picker offers. */
    public static Strings strings;

    protected ConversationClient chatClient;
    private ChatAdapter chatAdapter;
    private ChatMqttCallback mqttCallback;
    private ChatHttpService httpService;
    private RequestHelper requestHelper = new RequestHelper();
    private ListView listView;
    private View loadingView;
    /** After the first login, a new connection logs in again with RELOGIN. */
    private boolean loggedIn;
    /** Cleared when the service ends the session (as the client's allowRelogin): no login follows. */
    private boolean reloginAllowed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        strings = new Strings(getResources());
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        if (currentActivity == this) {
            currentActivity = null;
        }
        if (mChatActivity == this) {
            mChatActivity = null;
        }
        super.onDestroy();
    }

    public static BaseActivity getInstance() {
        return currentActivity;
    }

    /**
     * Builds the chat from the intent's "lanveria_im_infos" bundle and connects. The adapter comes
     * first: the HTTP service and the callback read it in their constructors. The server uri is
     * set before the client handle is first read, so the adapter publishes with the handle that
     * connectToServer registers.
     */
    protected void startChat(ListView listView, View loadingView) {
        this.listView = listView;
        this.loadingView = loadingView;
        chatClient = ConversationClient.getInstanceFor(this);
        ClientConfig config = chatClient.getConfig();
        chatClient.buildServerUri(config.getHost(), Integer.parseInt(config.getPort()), config.isSsl());
        chatAdapter = new ChatAdapter(this, chatClient.getDestFid(), null, chatClient.getClientHandle(),
                MqttMessage.ChatType.Chat);
        httpService = new ChatHttpService(this);
        chatAdapter.setUploader(httpService);
        listView.setAdapter(chatAdapter);

        showLoading();
        chatClient.setConnectionState(ConversationClient.ConnectionState.CONNECTING);
        mqttCallback = new ChatMqttCallback(this);
        chatClient.connectToServer(mqttCallback, new ConnectListener(), null);
    }

    /**
     * Told of the first connect and of every reconnect: subscribes, then logs in.
     */
    private class ConnectListener implements IMqttActionListener {

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            getSession().setState(ClientSession.ClientState.CONNECTED);
            chatClient.setConnectionState(ConversationClient.ConnectionState.CONNECTED);
            chatClient.subscribeToServer(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    login();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    onConnectFailed(0L);
                }
            });
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            getSession().setState(ClientSession.ClientState.DISCONNECTED);
            chatClient.setConnectionState(ConversationClient.ConnectionState.DISCONNECTED);
            onConnectFailed(0L);
        }
    }

    private void login() {
        if (loggedIn && !reloginAllowed) {
            hideLoading();
            return;
        }
        ConversationClient.MessageType type = loggedIn ? ConversationClient.MessageType.RELOGIN
                : ConversationClient.MessageType.LOGIN;
        loggedIn = true;
        chatClient.sendEvent(new ConversationEvent(type, new Bundle()), new ActionCallback(this,
                ActionCallback.ActionType.PUBLISH, chatClient.getClientHandle()) {
            @Override
            public void onFailure(Throwable exception) {
                onConnectFailed(0L);
            }
        });
    }

    private ClientSession getSession() {
        return ClientRegistry.getInstance(this).getSession(chatClient.getClientHandle());
    }

    /**
     * Connects again with the options of the first connect; the connect listener then logs in.
     * Still connected (the login failed), it only logs in again.
     */
    public void reconnect() {
        showLoading();
        if (getSession().isConnected()) {
            login();
            return;
        }
        try {
            getSession().prepare().connect();
        } catch (MqttException e) {
            onConnectFailed(0L);
        }
    }

    /**
     * Logs out (end type 1) and disconnects; the client then releases the session and finishes
     * this screen. Without a connection it is released at once.
     */
    protected void leaveChat() {
        Bundle extras = new Bundle();
        extras.putInt("end_type", 1);
        chatClient.sendEvent(new ConversationEvent(ConversationClient.MessageType.LOGOUT, extras), null);
        ClientSession session = getSession();
        if (session != null && session.isConnected()) {
            chatClient.disconnectFromServer();
        } else {
            chatClient.releaseSession();
        }
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * A hint row; its reconnect phrase, when it has one, is a link to reconnect().
     */
    protected void showHint(String text) {
        mqttCallback.showHint(text);
        chatAdapter.refreshAndScrollToBottom();
    }

    public void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public void onConnectFailed(long delay) {
        hideLoading();
        showHint(getString(R.string.lanveria_kefu_connect_failed) + " "
                + getString(R.string.lanveria_kefu_reconnect_message));
    }

    public void onReconnecting() {
        showLoading();
        showHint(getString(R.string.lanveria_kefu_reconnecting));
    }

    public void onLoginSuccess() {
        hideLoading();
    }

    public void onLoginRefused() {
        hideLoading();
        showHint(getString(R.string.lanveria_kefu_login_refused));
    }

    public void onSessionResumed() {
        hideLoading();
    }

    /**
     * The title shows the service's nickname once it is known.
     */
    public void refreshSessionViews() {
        String nickname = chatClient.getConfig().getServiceNickname();
        if (!TextUtils.isEmpty(nickname)) {
            setTitle(nickname);
        }
    }

    public void onSessionEnded() {
        reloginAllowed = false;
        hideLoading();
    }

    /** Screens that act on how a session ended override this. */
    public void handleEndType(int endType) {
    }

    /** Screens that act on each live message override this. */
    public void onChatMessageReceived() {
    }

    /** Screens that act before each publish override this. */
    public void onSendMessage() {
    }

    /** Screens that offer a leave-message screen override this. */
    public void openLeaveMessage() {
    }

    /**
     * Rows loaded from the local store, inserted at index; the row shown first before stays in view.
     */
    public void addMessages(List<MqttMessage> messages, int index) {
        chatAdapter.addMessages(messages, index);
        chatAdapter.refreshAndScrollTo(index + messages.size());
    }

    /**
     * Server history goes above the rows shown; offset counts the local rows inserted just before
     * the request, so the row that was on top stays in view. An empty page ends loading more.
     */
    public void onHistoryLoaded(List<MqttMessage> messages, int offset) {
        chatAdapter.setLoadingHistory(false);
        if (messages == null || messages.isEmpty()) {
            chatAdapter.setCanLoadMore(false);
            chatAdapter.notifyDataSetChanged();
            return;
        }
        chatAdapter.addMessages(messages, 0);
        chatAdapter.refreshAndScrollTo(messages.size() + offset);
    }

    public void onHistoryLoadFailed() {
        chatAdapter.setLoadingHistory(false);
        Toast.makeText(this, R.string.lanveria_kefu_history_failed, Toast.LENGTH_SHORT).show();
    }

    public ChatAdapter getChatAdapter() {
        return chatAdapter;
    }

    public ListView getListView() {
        return listView;
    }

    public ChatHttpService getHttpService() {
        return httpService;
    }

    public ChatHttpService getHistoryManager() {
        return httpService;
    }

    public ChatHttpService getRequestManager() {
        return httpService;
    }

    public RequestHelper getRequestHelper() {
        return requestHelper;
    }

    /**
     * Labels of the report types.
     */
    public static class Strings {
        private final String cheat;
        private final String advertisement;
        private final String brush;
        private final String trouble;
        private final String dirty;
        private final String other;

        Strings(Resources resources) {
            cheat = resources.getString(R.string.lanveria_kefu_picker_dialog_inform_type1);
            advertisement = resources.getString(R.string.lanveria_kefu_picker_dialog_inform_type2);
            brush = resources.getString(R.string.lanveria_kefu_picker_dialog_inform_type3);
            trouble = resources.getString(R.string.lanveria_kefu_picker_dialog_inform_type4);
            dirty = resources.getString(R.string.lanveria_kefu_picker_dialog_inform_type5);
            other = resources.getString(R.string.lanveria_kefu_inform_type_other);
        }

        public String getCheatText() {
            return cheat;
        }

        public String getAdvertisementText() {
            return advertisement;
        }

        public String getBrushText() {
            return brush;
        }

        public String getTroubleText() {
            return trouble;
        }

        public String getDirtyText() {
            return dirty;
        }

        public String getOtherText() {
            return other;
        }
    }
}
