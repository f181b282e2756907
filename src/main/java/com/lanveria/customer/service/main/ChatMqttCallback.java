/*
 * Handles MQTT callbacks for a customer-service chat. It routes each incoming message by its topic
 * suffix, updates the ConversationClient connection state, and adds hint rows and received
 * messages to the activity's chat adapter. A login response reports how many offline messages to
 * expect. While they arrive on "chatoff", the login response and any live chat message are stored,
 * then replayed once the count reaches zero. On login success or resume, prepareChat resolves the
 * user's avatar and calls sendChatReady, and the reply on "chatreadyresp" moves the client into
 * SESSION. Acks are published on one lazily created background thread, which release shuts down.
 */
package com.lanveria.customer.service.main;

import android.app.Activity;
import android.os.Process;
import android.text.TextUtils;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.client.mqttv3.IMqttDeliveryToken;
import com.lanveria.customer.service.client.mqttv3.MqttCallback;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.domain.BoyimProto.ChatMessage;
import com.lanveria.customer.service.domain.BoyimProto.ChatMessageAck;
import com.lanveria.customer.service.domain.BoyimProto.ChatReadyRequest;
import com.lanveria.customer.service.domain.BoyimProto.ChatReadyResponse;
import com.lanveria.customer.service.domain.BoyimProto.EndSession;
import com.lanveria.customer.service.domain.BoyimProto.LoginResponse;
import com.lanveria.customer.service.domain.BoyimProto.LogoutMessage;
import com.lanveria.customer.service.domain.BoyimProto.ShiftSession;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.ChatHttpService;
import com.lanveria.customer.service.utils.ConfigPrefs;
import com.lanveria.customer.service.utils.ConversationCache;
import com.lanveria.customer.service.utils.CryptoUtils;
import com.lanveria.customer.service.utils.NetworkUtils;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMqttCallback implements MqttCallback {

    /**
     * Used for string resources and cast to BaseActivity for UI callbacks; messageArrived and
     * sendChatReady do nothing while it is null.
     */
    private Activity activity;

    protected ConversationClient chatManager;

    private ChatAdapter chatAdapter;

    private ChatHttpService httpService;

    /**
     * One queue-position row, created on the first positive wait count and then re-texted, so wait
     * counts of 3 and then 1 update the same row instead of adding a second one.
     */
    private MqttMessage waitingHint;

    /**
     * Shared by both ack methods and created by whichever runs first; being single-threaded, it
     * publishes acks in the order they were submitted.
     */
    private ExecutorService ackExecutor;

    /**
     * Seq ids of offline messages. It stays null until the first "chatoff" message, is sent as one
     * batch ack when a live chat arrives, and the ack task empties it after publishing.
     */
    private List<Long> offlineSeqIds = null;

    /**
     * Offline messages still expected. It is set from each login response and lowered by one per
     * "chatoff"; while it is non-zero, login handling and live chat messages are deferred.
     */
    private int offlineCount = 0;

    /**
     * Starts true and turns false when the offline count reaches zero. After that, login responses
     * force the count to zero and further "chatoff" messages are dropped.
     */
    private boolean collectingOffline = true;

    // Login and chat messages arriving while offline messages are still pending are kept here and replayed afterwards
    private String loginTopic = "";
    private MqttMessage loginMessage = null;
    /**
     * At replay time, only a stored code of 3 also replays the stored chat message.
     */
    private int loginCode = 0;
    private String chatTopic = "";
    private MqttMessage chatMessage = null;

    /**
     * The activity must be a BaseActivity, because the adapter and HTTP service are taken from it
     * by cast.
     */
    public ChatMqttCallback(Activity activity) {
        this.activity = activity;
        chatAdapter = ((BaseActivity) activity).getChatAdapter();
        chatManager = ConversationClient.getInstanceFor(activity);
        httpService = ((BaseActivity) activity).getHttpService();
    }

    @Override
    public void connectionLost(Throwable ex) {
        String clientHandle = chatManager.getClientHandle();

        chatManager.setConnectionState(ConversationClient.ConnectionState.DISCONNECTED);

        ConfigPrefs.setRecordConnectCallback(activity, false);
        // The registry session is looked up only when a client handle exists.
        if (!TextUtils.isEmpty(clientHandle)) {
            ClientSession clientSession = ClientRegistry.getInstance(activity).getSession(clientHandle);
            clientSession.setState(ClientSession.ClientState.DISCONNECTED);
        }

        if (ex != null) {
            // The network check goes through the static chat activity, not the activity field.
            boolean isOnline = NetworkUtils.isOnline(BaseActivity.mChatActivity);
            if (!isOnline) {
                if (activity != null) {
                    ((BaseActivity) activity).onConnectFailed(0L);
                }
            } else {
                if (activity != null) {
                    try {
                        ((BaseActivity) activity).onReconnecting();
                        ClientRegistry.getInstance(activity).getSession(clientHandle).prepare().connect();
                        // The attempt counter rises only if prepare().connect() returned without
                        // throwing; any exception is printed and swallowed.
                        chatManager.setConnectAttempts(chatManager.getConnectAttempts() + 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void messageArrived(final String topic, final MqttMessage message) throws InvalidProtocolBufferException {
        ConversationClient.ConnectionState status = chatManager.getState();

        if (BaseActivity.mChatActivity == null || activity == null)
            return;

        // A login response is parsed in every state, so a malformed one throws even once logged in.
        LoginResponse loginResponse = topic.endsWith("loginresp") ? LoginResponse.parseFrom(message.getPayload()) : null;

        // Once LOGINED, a "loginresp" message matches none of the later suffixes, so after parsing
        // it is ignored.
        if (status != ConversationClient.ConnectionState.LOGINED && topic.endsWith("loginresp")) {
            int code = loginResponse.getCode();

            // handleLoginResponse stores the session data on every call, before the code is
            // checked. Example: a login reporting 3 offline messages is deferred. The third
            // "chatoff" replays it, and since collection has ended the count is forced to 0, so it
            // reaches the switch.
            offlineCount = handleLoginResponse(loginResponse);
            if (!collectingOffline)
                offlineCount = 0;

            if (offlineCount == 0) {
                // 1 leads to LOGINED and prepareChat, 2 to onConnectFailed, 3 to onLoginRefused, 4
                // to queue hints and 5 to SESSION; any other code is ignored.
                switch (code) {
                    case 1:
                        ((BaseActivity) activity).onLoginSuccess();
                        chatManager.setConnectionState(ConversationClient.ConnectionState.LOGINED);
                        prepareChat();
                        break;

                    case 2:
                        ((BaseActivity) activity).onConnectFailed(0L);
                        break;

                    case 3:
                        ((BaseActivity) activity).onLoginRefused();
                        break;

                    case 4:
                        ((BaseActivity) activity).hideLoading();
                        int waitNum = loginResponse.getWaitCount();
                        // A negative count matches neither branch, so nothing is shown.
                        if (waitNum > 0) {
                            if (waitingHint == null) {
                                waitingHint = new MqttMessage();
                                waitingHint.setType(MqttMessage.Type.ROBOT);
                                waitingHint.setMsgTime(System.currentTimeMillis());
                                waitingHint.direct = MqttMessage.Direct.RECEIVE;
                                chatAdapter.addMessage(waitingHint);
                            }
                            String text = activity.getResources().getString(R.string.lanveria_kefu_waiting_in_line, "" + waitNum);
                            waitingHint.setTextMessageBody(text);
                            chatAdapter.notifyDataSetChanged();
                        } else if (waitNum == 0) {
                            // A count of zero adds a new hint row each time it is received; the
                            // queue row is not reused.
                            MqttMessage m = new MqttMessage();
                            String text = activity.getResources().getString(R.string.lanveria_kefu_waiting_access);

                            m.setTextMessageBody(text);
                            m.setType(MqttMessage.Type.HINT);
                            m.setMsgTime(System.currentTimeMillis());
                            m.direct = MqttMessage.Direct.SEND;
                            chatAdapter.addMessage(m);
                            chatAdapter.notifyDataSetChanged();
                        }
                        break;

                    // The session resumes directly: chat-ready is sent without passing through
                    // LOGINED.
                    case 5:
                        chatManager.setConnectionState(ConversationClient.ConnectionState.SESSION);
                        ((BaseActivity) activity).onSessionResumed();

                        ((BaseActivity) activity).refreshSessionViews();

                        // By the time the chat-ready request is sent, the state is already
                        // SESSION.
                        prepareChat();

                        break;
                    default:
                        break;
                }
            } else { // offlineCount != 0
                // Only the latest deferred login is kept; the "chatoff" branch replays it when the
                // count reaches zero.
                loginTopic = topic;
                loginMessage = message;
                loginCode = code;
            }
        } else if (topic.endsWith("shift")) {
            // prepareChat later clears this flag together with the shift fid.
            ConversationClient.getInstance().setAutoConnect(true);

            ShiftSession shiftSession = ShiftSession.parseFrom(message.getPayload());

            String shiftToFid = shiftSession.getShiftToFid();

            // The destination is set before the SHIFT event is sent, but the state becomes SHIFTED
            // only when the publish succeeds.
            chatManager.setShiftDest(shiftToFid);
            chatManager.sendEvent(new ConversationEvent(ConversationClient.MessageType.SHIFT, null), new ActionCallback(activity,
                    ActionCallback.ActionType.PUBLISH, chatManager.getClientHandle()) {

                @Override
                public void onSuccess() {
                    chatManager.setConnectionState(ConversationClient.ConnectionState.SHIFTED);
                }
            });
        } else if (topic.endsWith("end")) {
            // FINSHED is set before the session id is compared, so an end for another session
            // still changes the state but shows nothing.
            chatManager.setConnectionState(ConversationClient.ConnectionState.FINSHED);
            EndSession endSession = EndSession.parseFrom(message.getPayload());

            String endedSessionId = endSession.getSessionId();
            int endType = endSession.getEndType();

            if (endedSessionId.equals(chatManager.getConfig().getSessionId())) {
                // Relogin is blocked only when the ended session is the current one.
                ConversationClient.getInstance().setAllowRelogin(false);

                String text = activity.getResources().getString(R.string.lanveria_kefu_hint_end_tips_str, chatManager.getConfig().getServiceNickname());
                MqttMessage m = new MqttMessage();

                m.setTextMessageBody(text);
                m.setType(MqttMessage.Type.HINT);
                m.setMsgTime(System.currentTimeMillis());
                m.direct = MqttMessage.Direct.SEND;
                chatAdapter.addMessage(m);
                chatAdapter.notifyDataSetChanged();

                ((BaseActivity) activity).onSessionEnded();
                ((BaseActivity) activity).handleEndType(endType);
            }
        } else if (topic.endsWith("chatreadyresp")) {
            ChatReadyResponse readyResponse;

            readyResponse = ChatReadyResponse.parseFrom(message.getPayload());

            int code = readyResponse.getCode();

            // Code 2 only skips the reconnecting flag and leaves the state alone. Codes 1 and 3
            // both enter SESSION and load the service info; they differ in the hint text, and only
            // 3 hides the loading view.
            if (code != 2) {
                chatManager.setReconnecting(true);
            }
            if (code == 1) {
                chatAdapter.setReceiverId(chatManager.getChatTopic());
                chatManager.setConnectionState(ConversationClient.ConnectionState.SESSION);
                // Parsed before the hint, so the hint's nickname comes from this response whenever
                // it carries one.
                parseServiceInfo(readyResponse.getServiceInfo());
                Integer.parseInt(chatManager.getConfig().getServiceSiteId());

                if (chatManager.isProductionMode()) {
                    String hint = activity.getResources().getString(R.string.lanveria_kefu_hint_tips_str, chatManager.getConfig().getServiceNickname());
                    showHint(hint);
                }
            } else if (code == 3) {
                ((BaseActivity) activity).hideLoading();
                chatAdapter.setReceiverId(chatManager.getChatTopic());
                chatManager.setConnectionState(ConversationClient.ConnectionState.SESSION);
                parseServiceInfo(readyResponse.getServiceInfo());
				Integer.parseInt(chatManager.getConfig().getServiceSiteId());

                if (chatManager.isProductionMode()) {
                    String hint = activity.getResources().getString(R.string.lanveria_kefu_hint_tips_repeat_str, chatManager.getConfig().getServiceNickname());
                    showHint(hint);
                }
            }

        } else if (topic.endsWith("chatoff")) {
            ((BaseActivity) activity).hideLoading();
            // Once collection has finished, any later "chatoff" message is dropped.
            if (!collectingOffline)
                return;

            if (offlineSeqIds == null) {
                offlineSeqIds = new ArrayList<Long>();
            }
            // The offline flag makes handleChatMessage use the seq id as the message time.
            message.setOffline(true);
            long seqId = handleChatMessage(message);
            offlineSeqIds.add(seqId);

            // Pre-decrement: with a count of 2, the first message leaves 1 and the second reaches
            // 0, which adds the hint and replays what was deferred.
            if (--offlineCount == 0) {
                collectingOffline = false;
                String text = activity.getResources().getString(R.string.lanveria_kefu_hint_tips_after_offmsg);
                MqttMessage m = new MqttMessage();

                m.setTextMessageBody(text);
                m.setType(MqttMessage.Type.HINT);
                m.setMsgTime(System.currentTimeMillis());
                m.direct = MqttMessage.Direct.SEND;
                chatAdapter.addMessage(m);
                chatAdapter.notifyDataSetChanged();

                // The login is replayed first, so its state change comes before the stored chat
                // message, which is replayed only for code 3. If no chat message was stored, that
                // replay has an empty topic and matches no branch.
                messageArrived(loginTopic, loginMessage);
                if (loginCode == 3) {
                    messageArrived(chatTopic, chatMessage);
                }
            }
        } else if (topic.endsWith("chat")) {
            ((BaseActivity) activity).hideLoading();
            // Only the latest live message is kept while offline messages are pending, and it is
            // not shown until it is replayed.
            if (offlineCount != 0) {
                chatTopic = topic;
                chatMessage = message;
                return;
            }
            chatManager.setLoginFlag(true);
            // Once the list exists, every later live message takes this branch and acks whatever
            // ids are still in it; the page-2 load runs only if offline collection never started.
            if (offlineSeqIds != null) {
                sendOfflineAck(offlineSeqIds);
            } else {
                if (chatAdapter.isCanLoadMore())
                    chatAdapter.loadMorePage(2);
            }

            long seqId = handleChatMessage(message);
            // Each live message is acked on its own. The ack is skipped while disconnected or when
            // the game is not RUNNING.
            sendMessageAck(seqId);

            ((BaseActivity) activity).onChatMessageReceived();
        } else if (topic.endsWith("logout")) {
            // Only parsed: a malformed payload throws here and no hint is shown.
            LogoutMessage.parseFrom(message.getPayload());

            // A logout only adds a hint; the connection state is left as it is.
            String text = activity.getResources().getString(R.string.lanveria_kefu_hint_logout_tips_str);
            MqttMessage m = new MqttMessage();
            m.setTextMessageBody(text);
            m.setType(MqttMessage.Type.HINT);
            m.setMsgTime(System.currentTimeMillis());
            m.direct = MqttMessage.Direct.SEND;
            chatAdapter.addMessage(m);
            chatAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Copies the session, game, site and station ids into the config and saves the destination
     * fid, even for refused logins. It returns the offline-message count.
     */
    private int handleLoginResponse(LoginResponse loginResponse) {
        String sGid = loginResponse.getServiceGid();
        String sSid = loginResponse.getServiceSiteId();
        String sStationId = loginResponse.getServiceStationId();
        String sSessionId = loginResponse.getSessionId();
        int offMsgNum = loginResponse.getOffmsgNum();
        // The robot hint is shown before the config is updated.
        if (isRobotSite(sSid)) {
            String text = activity.getResources().getString(R.string.lanveria_kefy_mqtt_kefu_shift_robot);
            showHint(text);
        }

        chatManager.getConfig().setSessionId(sSessionId);
        chatManager.getConfig().setServiceGameId(sGid);
        chatManager.getConfig().setServiceSiteId(sSid);
        chatManager.getConfig().setServiceStationId(sStationId);
        // Runs after the four setters, so it sees this response's values.
        chatManager.saveDestFid();

        return offMsgNum;
    }

    /**
     * Adds a SEND-direction HINT row stamped with the current time; the inline hints in
     * messageArrived build the same shape.
     */
    public void showHint(String text) {
        MqttMessage m = new MqttMessage();
        m.setTextMessageBody(text);
        m.setType(MqttMessage.Type.HINT);
        m.setMsgTime(System.currentTimeMillis());
        m.direct = MqttMessage.Direct.SEND;
        chatAdapter.addMessage(m);
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Always false outside production mode; in production mode, true when isZeroString rejects the
     * site id.
     */
    private boolean isRobotSite(String sid) {
        return chatManager.isProductionMode() ? !chatManager.isZeroString(sid) : false;
    }

    /**
     * An empty string leaves the config untouched. optString returns "" for missing keys, so a
     * missing nickname overwrites the stored one with an empty value. Malformed JSON fails before
     * any setter runs and is only logged.
     */
    private void parseServiceInfo(String serviceInfo) {
        if (TextUtils.isEmpty(serviceInfo))
            return;

        try {
            JSONObject json = new JSONObject(serviceInfo);

            String serviceName = json.optString("nickname");
            String avatarUri = json.optString("avatarUri");
            String ext = json.optString("ext");

            chatManager.getConfig().setServiceNickname(serviceName);
            chatManager.getConfig().setServiceAvatarUri(avatarUri);
            chatManager.getConfig().setServiceExt(ext);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acks all collected offline ids in one message on the ack thread. Nothing is sent unless the
     * game is RUNNING.
     */
    private void sendOfflineAck(final List<Long> seqIds) {
        if (ackExecutor == null)
            ackExecutor = Executors.newSingleThreadExecutor();

        // The game state is checked on the calling thread when the task is submitted; the ids are
        // read later, on the ack thread.
        if (GameState.getStatus() == GameState.RUNNING) {

            ackExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                    // seqIds is the offlineSeqIds list object itself, so ids added before the task
                    // runs are included in the ack.
                    if (seqIds != null) {
                        ChatMessageAck messageAck = ChatMessageAck.newBuilder().setHeader(chatManager.getHeader())
                                .setSessionId(chatManager.getConfig().getSessionId()).addAllSeqIds(seqIds).build();

                        MqttMessage ackMessage = new MqttMessage();
                        ackMessage.setPayload(messageAck.toByteArray());
                        ConversationClient.getInstanceFor(activity).sendToHandle(activity, chatManager.getClientHandle(), chatManager.getChatAckTopic(),
                                                                                 ackMessage, null);

                        seqIds.clear();
                    }

                }
            });
        }
    }

    /**
     * shutdown lets already queued acks still run, and a later ack creates a new executor. Counts,
     * flags and deferred messages are not reset.
     */
    public void release() {
        if (ackExecutor != null && !ackExecutor.isShutdown()) {
            ackExecutor.shutdown();
            ackExecutor = null;
        }

        offlineSeqIds = null;
    }

    /**
     * The message type arrives as a numeric string; parseInt throws on anything else, and the
     * exception leaves messageArrived. Returns the seq id for acking.
     */
    private long handleChatMessage(MqttMessage message) throws InvalidProtocolBufferException {
        ChatMessage chatMessage = ChatMessage.parseFrom(message.getPayload());
        final long seqId = chatMessage.getSeqId();

        int type = Integer.parseInt(chatMessage.getType());
        MqttMessage.Type msgType = MqttMessage.Type.getType(type);

        // Incoming messages are marked RECEIVE, and their "from" is set to this client's raw key.
        message.setFrom(ConversationClient.getInstance().getRawClientKey());
        message.setPullmsgTime(seqId);
        message.setDirect(MqttMessage.Direct.RECEIVE);
        message.setType(msgType);
        // Live messages take the arrival time and offline ones take their seq id, so offline rows
        // are ordered by sequence.
        if (!message.isOffline()) {
            message.setMsgTime(System.currentTimeMillis());
        } else {
            message.setMsgTime(seqId);
        }

        // TXT is shown at once, ROBOT only outside production mode, and VOICE and IMAGE are handed
        // to the download along with the message. Other types are not added here.
        switch (msgType) {
            case TXT:
                message.setTextMessageBody(ConversationCache.resolveMessageText(activity, chatMessage.getMsg()));
                chatAdapter.addMessage(message);
                chatAdapter.notifyDataSetChanged();
                break;

            case ROBOT:
                if (!chatManager.isProductionMode()) {
                    message.setRobotMenuMessage(true);
                    message.setTextMessageBody(ConversationCache.resolveMessageText(activity, chatMessage.getMsg()));
                    chatAdapter.addMessage(message);
                    chatAdapter.notifyDataSetChanged();
                }
                break;

            case VOICE:
                httpService.downloadFile(seqId, chatMessage.getMsg(), message);
                break;

            case IMAGE:
                httpService.downloadFile(seqId, chatMessage.getMsg(), message);
                break;
            default:
                break;
        }

        // Runs even when no row was added.
        chatAdapter.refreshAndScrollToBottom();

        // Persisted only while the game is RUNNING, the same condition the acks use.
        if (GameState.getStatus() == GameState.RUNNING) {
            chatAdapter.saveMessage(message);
        }

        return seqId;
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * Resolves the avatar into a client-info string and sends chat-ready. An empty avatar gives a
     * blank one; a cached URI is used as is; a valid URL is stored and used; an existing local
     * file is uploaded first. A missing file or a failed upload falls back to blank. Only the
     * upload path sends later, from its callback.
     */
    private void prepareChat() {

        // Clears the auto-connect flag and the shift fid that the "shift" branch set.
        if (ConversationClient.getInstance().isAutoConnect()) {
            ConversationClient.getInstance().setAutoConnect(false);
            ConversationClient.getInstance().setShiftFid(null);
        }

        String avatar = chatManager.getConfig().getAvatar();

        if (TextUtils.isEmpty(avatar)) {
            sendChatReady(ConversationClient.getInstanceFor(activity).generateClientInfo("", activity));
        } else {
            String cacheUri = chatManager.getCachedAvatarUri(avatar);

            if (!TextUtils.isEmpty(cacheUri)) {
                sendChatReady(ConversationClient.getInstanceFor(activity).generateClientInfo(cacheUri, activity));
            } else {
                try {
                    // Constructed only as a format check; MalformedURLException sends control to
                    // the local-file path.
                    new URL(avatar);
                    // The URL is saved in preferences under the MD5 hex of the avatar string.
                    String key = CryptoUtils.md5Hex(avatar);
                    chatManager.getConfig().setAvatar(avatar);
                    ConfigPrefs.setPrefString(activity, key, avatar);

                    sendChatReady(ConversationClient.getInstanceFor(activity).generateClientInfo(avatar, activity));

                } catch (MalformedURLException e) {
                    File file = new File(avatar);
                    if (!file.exists()) {
                        sendChatReady(ConversationClient.getInstanceFor(activity)
                                .generateClientInfo("", activity));
                    } else {
                        // The key comes from the local path, so the uploaded URI is stored under
                        // the path's hash.
                        final String key = CryptoUtils.md5Hex(avatar);
                        StringCallback callback = new StringCallback() {

                            @Override
                            public void onError(Call call, Exception e) {
                                sendChatReady(ConversationClient.getInstanceFor(activity).generateClientInfo("", activity));
                            }

                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject data = new JSONObject(response);
                                    // The code defaults to -1, so a missing code counts as
                                    // failure; only code 0 with a non-empty file succeeds.
                                    int code = data.optInt("code", -1);
                                    if (code == 0) {
                                        String file = data.optString("file");

                                        if (!TextUtils.isEmpty(file)) {
                                            // Example: a returned file "a/b.png" becomes
                                            // FILE_UPLOAD_HOST followed by "a/b.png", and that
                                            // becomes the new config avatar.
                                            String avatarUri = Constant.FILE_UPLOAD_HOST + file;
                                            chatManager.getConfig().setAvatar(avatarUri);
                                            ConfigPrefs.setPrefString(activity, key,
                                                    avatarUri);

                                            String clientInfo = ConversationClient
                                                    .getInstanceFor(activity)
                                                    .generateClientInfo(
                                                            avatarUri, activity);
                                            sendChatReady(clientInfo);

                                        } else {
                                            // A failed or unparseable upload sends chat-ready
                                            // with a blank avatar.
                                            onError(null, null);
                                        }

                                    } else {
                                        onError(null, null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A parse error takes the same fallback, with the exception
                                    // passed along.
                                    onError(null, e);
                                }
                            }
                        };

                        // Asynchronous: chat-ready is sent only from one of the callback paths
                        // above.
                        httpService.uploadAvatarImage(file,callback);
                    }
                }
            }
        }
    }

    /**
     * Publishes a ChatReadyRequest with the header, client info and current session id on the
     * chat-ready topic. The reply comes back on "chatreadyresp" in messageArrived.
     */
    public void sendChatReady(String clientInfo) {
        if (BaseActivity.mChatActivity == null || activity == null)
            return;

        MqttMessage message = new MqttMessage();

        ChatReadyRequest request = ChatReadyRequest.newBuilder().setHeader(chatManager.getHeader()).setClientInfo(clientInfo)
                .setSessionId(chatManager.getConfig().getSessionId()).build();
        message.setPayload(request.toByteArray());

        ConversationClient.getInstanceFor(activity).sendToHandle(activity, chatManager.getClientHandle(), chatManager.getChatReadyTopic(), message, null);
    }

    /**
     * Acks one seq id. The disconnected and RUNNING checks run on the caller's thread, and the
     * executor is created only when an ack will actually be queued.
     */
    private void sendMessageAck(final long seqId) {
        //如果当前是断开状态不能再发送Ack确认
        if (chatManager.getState() == ConversationClient.ConnectionState.DISCONNECTED)
            return;

        if (GameState.getStatus() == GameState.RUNNING) {
            if (ackExecutor == null)
                ackExecutor = Executors.newSingleThreadExecutor();

            ackExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    // The header and session id are read when the task runs, not when it is
                    // queued.
                    ChatMessageAck messageAck = ChatMessageAck.newBuilder().setHeader(chatManager.getHeader())
                            .setSessionId(chatManager.getConfig().getSessionId()).addSeqIds(seqId)
                            .build();

                    MqttMessage ackMessage = new MqttMessage();
                    ackMessage.setPayload(messageAck.toByteArray());

                    ConversationClient.getInstanceFor(activity).sendToHandle(activity, chatManager.getClientHandle(), chatManager.getChatAckTopic(),
                                                                             ackMessage, null);
                }
            });
        }
    }

}
