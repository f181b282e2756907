/*
 * Keeps one shared chat client per process. It reads connection settings from the launching
 * Activity's intent bundle, opens an MQTT connection through the shared ClientRegistry, and
 * publishes protobuf-encoded conversation events on topics built from the game, site and station
 * ids. getInstance or getInstanceFor creates the instance, and connectToServer must run before
 * subscribeToServer, sendEvent or disconnectFromServer, because it sets up the handle, header and
 * registered ClientSession those methods look up. Connection state, login flags, the reconnect
 * flag and the attempt counter are written under stateLock, while publishes and the connect call
 * are serialized on publishLock. releaseSession tears everything down, clears the singleton and
 * finishes the Activity.
 */
package com.lanveria.customer.service.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.client.mqttv3.IMqttActionListener;
import com.lanveria.customer.service.client.mqttv3.MqttCallback;
import com.lanveria.customer.service.client.mqttv3.MqttConnectOptions;
import com.lanveria.customer.service.client.mqttv3.MqttException;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.client.mqttv3.MqttSecurityException;
import com.lanveria.customer.service.domain.BoyimProto;
import com.lanveria.customer.service.service.MqttAndroidClient;
import com.lanveria.customer.service.utils.ConfigPrefs;
import com.lanveria.customer.service.utils.ConversationCache;
import com.lanveria.customer.service.utils.CryptoUtils;
import com.lanveria.customer.service.utils.DeviceInfo;
import com.lanveria.customer.service.utils.NetworkUtils;
import com.lanveria.customer.service.utils.PermissionUtils;
import com.lanveria.customer.service.utils.TelephonyUtils;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Singleton with a private constructor, created only through getInstance or getInstanceFor and
 * bound to the Activity that created it.
 */
public class ConversationClient {

    /**
     * The shared instance. getInstanceFor replaces it when a different BaseActivity is passed, and
     * clearInstance sets it back to null.
     */
    private static ConversationClient instance;

    /**
     * Assigned in connectToServer by casting the MqttCallback passed in, so that callback must be
     * a ChatMqttCallback or the cast throws ClassCastException. releaseSession calls release on
     * it.
     */
    private ChatMqttCallback conversationListener;

    /**
     * Header attached to outgoing proto messages, built lazily by getHeader from the game, site
     * and station ids and the role.
     */
    private BoyimProto.Header header;

    /**
     * Last-will payload for the connection, rebuilt on every connectToServer with end type 2 and
     * the current clock.
     */
    private BoyimProto.LogoutMessage logoutMessage;

    private Context context;

    private String serverUri;

    /**
     * Key of this connection's ClientSession in ClientRegistry. It is formed once from the server
     * URI and client key, then reused.
     */
    private String clientHandle;

    private MqttConnectOptions connectOptions;

    private ClientConfig config;

    /**
     * Starts DISCONNECTED. sendToHandle and sendEvent publish only while the state is not
     * DISCONNECTED.
     */
    private ConnectionState state = ConnectionState.DISCONNECTED;

    private final Object stateLock = new Object();

    private final Object publishLock = new Object();

    /**
     * setLoginFlag(true) sets index 0 and setLoginFlag(false) sets index 1, and isLoginComplete
     * needs both. Nothing in this class resets them.
     */
    private boolean[] loginFlags = new boolean[2];

    /**
     * Failure text written only by generateClientInfo. It starts empty.
     */
    private String lastError;

    /**
     * True only when the bundle's role string is "3".
     */
    private boolean agent = false;

    private boolean reconnecting = false;

    /**
     * Read by disconnectFromServer: when the previous state was FINSHED, the session is released
     * only if this is true.
     */
    private boolean allowRelogin = true;

    private int connectAttempts;

    //是否自动连接服务器
    private boolean autoConnect = false;
    //被转接人（转接初始）的FID
    private String shiftFid = "";
    //转接对象的FID
    private String shiftDest;

    /**
     * Private, so construction goes through the static factories. initFromIntent throws
     * IllegalArgumentException when the context is not an Activity.
     */
    private ConversationClient(Context context) {
        lastError = "";
        initFromIntent(context);
    }

    /**
     * Requires an Activity whose intent carries the "lanveria_im_infos" bundle. Defaults are qos 1,
     * clean session, keepalive 60 and timeout 1000. The session id starts empty.
     */
    public void initFromIntent(Context context) {
        if (context instanceof Activity) {
            this.context = context;
            Intent activityIntent = ((Activity)context).getIntent();
            // If the intent lacks this bundle, info is null and the first getString throws
            // NullPointerException.
            Bundle info = activityIntent.getBundleExtra("lanveria_im_infos");
            String host = info.getString("host");
            String port = info.getString("port");
            String gid = info.getString("gameId");
            String siteId = info.getString("siteId");
            String stationId = info.getString("stationId");
            String role = info.getString("role");
            // The role is compared as a string. Re-running initFromIntent with another role never
            // sets agent back to false.
            if("3".equals(role)){
                agent = true;
            }
            int qos = info.getInt("qos", 1);
            boolean cleanSession = info.getBoolean("cleanSession", true);
            int keepAlive = info.getInt("keepalive", 60);
            int timeOut = info.getInt("timeout", 1000);
            boolean retain = info.getBoolean("retain", false);

            boolean ssl = info.getBoolean("ssl", false);
            String sslKey = info.getString("sslKey");
            String userName = info.getString("userName");
            String userPwd = info.getString("userPwd");
            String nickname = info.getString("nickName");
            String avatarUrl = info.getString("avatarUri");
            String commentShow = info.getString("commentShow");
            boolean timeOrder = info.getBoolean("timeOrder");
            // The appear flag is read from the key "apppear" exactly as spelled. A bundle that
            // uses another key leaves it at getBoolean's default, false.
            boolean appear = info.getBoolean("apppear");
            boolean inform = info.getBoolean("inform");
            boolean comment = info.getBoolean("comment");
            boolean contactMode = info.getBoolean("contactMode");

            // The port stays a string here and is parsed with Integer.parseInt in connectToServer
            // and getServerUri, so a non-numeric port fails there with NumberFormatException.
            config = new ClientConfig.ClientConfigBuilder(host, port).setGameId(gid).setSiteId(siteId)
                    .setStationId(stationId).setRole(role)
                    .setQos(qos).setCleanSession(cleanSession).setKeepAlive(keepAlive).setTimeout(timeOut)
                    .setRetain(retain).setSsl(ssl)
                    .setSslKey(sslKey).setUserName(userName).setUserPwd(userPwd).setNickName(nickname)
                    .setAvatarUri(avatarUrl).setAppear(appear).setInform(inform)
                    .setComment(comment).setSessionId("").setCommentShow(commentShow).setTimeOrder(timeOrder)
                    .setContactMode(contactMode).build();
        } else {
            throw new IllegalArgumentException("context is not Activity instance");
        }
    }

    public Context getContext() {
        return context;
    }

    public boolean isAgent() {
        return agent;
    }

    public ConnectionState getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    public void setConnectionState(ConnectionState status) {
        synchronized (stateLock) {
            this.state = status;
        }
    }

    public void setLoginFlag(boolean send) {
        synchronized (stateLock) {
            // Flags change only in production mode, meaning the service site id equals "0". In any
            // other mode calls are ignored, and isLoginComplete stays false unless both flags were
            // set earlier.
            if(!isProductionMode()) return;
            if (send) {
                loginFlags[0] = true;
            } else {
                loginFlags[1] = true;
            }
        }
    }

    public boolean isLoginComplete() {
        synchronized (stateLock) {
            return loginFlags[0] && loginFlags[1];
        }
    }

    /**
     * Returns "" when no encryption key is configured. Otherwise the encrypted avatar is used as
     * a preferences key, and the stored value is returned.
     */
    public String getCachedAvatarUri(String avatar) {
        String value = "" ;
        if( !TextUtils.isEmpty(config.getEncryptionKey())){
            // The preference key is the MD5 hex string of the avatar value. The value stored under
            // that key is returned unchanged.
            String key = CryptoUtils.md5Hex(avatar);
            value = ConfigPrefs.getPrefString(context, key);
        }
        return value;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public void setReconnecting(boolean reconnecting) {
        synchronized (stateLock) {
            this.reconnecting = reconnecting;
        }
    }

    public int getConnectAttempts() {
        return connectAttempts;
    }

    public void setConnectAttempts(int connectAttempts) {
        synchronized (stateLock) {
            this.connectAttempts = connectAttempts;
        }
    }

    /**
     * Reads the meta-data key "LANVERIA_SDK_VESION" as spelled. Any exception, including a missing
     * meta-data bundle, keeps the "1.0" default, whereas readSdkVersion defaults to "1.0.0".
     */
    public String getSdkVersion(){
        String version = "1.0";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            version = appInfo.metaData.getString("LANVERIA_SDK_VESION", version);
        }catch (Exception e){
        }
        return version;
    }

    /**
     * Subscribes to "<clientKey>/msg/+" with the configured qos. Any exception thrown while
     * looking up the session or subscribing is passed to listener.onFailure with a null token.
     */
    public void subscribeToServer(IMqttActionListener listener) {

        try {
            ClientRegistry.getInstance(context).getSession(clientHandle).getClient().subscribe(getSubscribeTopic(), config.getQos(),
                                                                              null, listener);
        }
        catch (MqttSecurityException e){
            listener.onFailure(null, e);
        }catch (Exception e) {
            listener.onFailure(null, e);
        }
    }

    /**
     * The context and clientHandle parameters shadow the fields, so the session is looked up by
     * the handle the caller passes, not by this client's own handle. Exceptions are caught and
     * internalCallback is not told about them.
     */
    public void sendToHandle(Context context, String clientHandle, String topic,
                           final MqttMessage message, ActionCallback internalCallback) {
        try {
            if (clientHandle != null) {
                if(state != ConnectionState.DISCONNECTED) {
                    // publishLock keeps this publish from overlapping with other publishes and
                    // with connect on the same client.
                    synchronized (publishLock) {
                        if (clientHandle != null) {
                            ClientRegistry.getInstance(context).getSession(clientHandle)
                                          .getClient().publish(topic, message, null, internalCallback);
                        }
                    }
                }
            }
        } catch (MqttSecurityException e) {
        } catch (MqttException e) {
        }catch (Exception e){
        }
    }

    public void sendEvent(ConversationEvent event,
            ActionCallback internalCallback) {
        // The topic and payload are built before the state check, so building happens even when
        // nothing is published.
        Pair<String, MqttMessage> pair = buildPayload(event);
        try {
            if (clientHandle != null && state != ConnectionState.DISCONNECTED) {
                synchronized (publishLock) {
                    if (clientHandle != null) {
                        // getClientHandle rebuilds the handle if it is empty, so the lookup always
                        // uses a non-empty key.
                        ClientRegistry.getInstance(context).getSession(getClientHandle())
                                .getClient().publish(pair.first, pair.second, null, internalCallback);
                    }
                }
            }
        } catch (MqttSecurityException e) {
        } catch (MqttException e) {
        }
    }

    /**
     * Maps the event type to a topic and a serialized proto payload. A type with no case here
     * reaches default and returns a null topic with an empty MqttMessage.
     */
    private Pair<String, MqttMessage> buildPayload(ConversationEvent event) {

        MqttMessage message = new MqttMessage();
        String topic = null;
        switch (event.getType()) {
            case LOGIN:
                topic = getLoginTopic();
                // LOGIN includes the preferred service fid saved in preferences and the configured
                // destination fid, each only when non-empty.
                String fid = getStoredServiceFid();
                String dstFid = getDestFid();
                BoyimProto.LoginRequest.Builder builder = BoyimProto.LoginRequest.newBuilder().setHeader(this.header);
                if(!TextUtils.isEmpty(fid)){
                    builder.setPreferredServiceFid(fid);
                }
                if(!TextUtils.isEmpty(dstFid)){
                    builder.setDestServiceFid(dstFid);
                }
                BoyimProto.LoginRequest loginPayload = builder.build();
                message.setPayload(loginPayload.toByteArray());
                break;
            // RELOGIN sends the same request as LOGIN, minus the stored preferred fid.
            case RELOGIN:
                topic = getLoginTopic();
                String reloginDestFid = getDestFid();
                BoyimProto.LoginRequest.Builder relogBuilder = BoyimProto.LoginRequest.newBuilder().setHeader(this.header);
                if(!TextUtils.isEmpty(reloginDestFid)){
                    relogBuilder.setDestServiceFid(reloginDestFid);
                }
                BoyimProto.LoginRequest reloginPayload = relogBuilder.build();
                message.setPayload(reloginPayload.toByteArray());
                break;
            case SHIFT:
                topic = getLoginTopic();
                String shiftFromFid = getDestFid();
                String shiftDestFid = getShiftDest();
                BoyimProto.LoginRequest.Builder shiftBuilder = BoyimProto.LoginRequest.newBuilder().setHeader(this.header);
                // getDestFid returns null when no service station id is configured. In that case
                // the previously saved shiftFid is used as the source. Otherwise the current
                // destination is saved as shiftFid for a later shift.
                if(shiftFromFid == null){
                    shiftFromFid = ConversationClient.getInstance().getShiftFid();
                }else {
                    ConversationClient.getInstance().saveShiftFid();
                }
                shiftBuilder.setFromServiceFid(shiftFromFid);
                if(!TextUtils.isEmpty(shiftDestFid)){
                    shiftBuilder.setDestServiceFid(shiftDestFid);
                    // The shift target is cleared after one use, so a second SHIFT without a new
                    // setShiftDest carries no destination fid.
                    setShiftDest("");
                }
                BoyimProto.LoginRequest shiftPayload = shiftBuilder.build();
                message.setPayload(shiftPayload.toByteArray());
                break;
            case LOGOUT:
                topic = getLogoutTopic();
                // The logout end type comes from the event's "end_type" extra. The connection's
                // last-will logout always uses end type 2 instead.
                int endType = event.getExtras().getInt("end_type");
                BoyimProto.LogoutMessage logoutMessage = BoyimProto.LogoutMessage.newBuilder().setHeader(getHeader())
                               .setClock(System.currentTimeMillis()).setEndType(endType).build();
                message.setPayload(logoutMessage.toByteArray());
                break;
            case PREPARE_CHAT:
                topic = getChatReadyTopic();
                BoyimProto.ChatReadyRequest request = BoyimProto.ChatReadyRequest.newBuilder().setHeader(getHeader())
                        .setClientInfo(generateClientInfo("",context)).setSessionId(config.getSessionId()).build();
                message.setPayload(request.toByteArray());
                break;
            case ACT_SERVER:
                topic = getChatAckTopic();
                // ACT_SERVER acknowledges exactly one sequence id per message, taken from the
                // "seq_id" extra.
                int seq_id = event.getExtras().getInt("seq_id");
                BoyimProto.ChatMessageAck ack = BoyimProto.ChatMessageAck.newBuilder().setHeader(header)
                        .setSessionId(config.getSessionId()).addSeqIds(seq_id).build();
                message.setPayload(ack.toByteArray());
                break;
            default:
                break;
        }
        return Pair.create(topic, message);
    }

    /**
     * Connection order: build the URI and client, optionally install a TLS socket factory, make
     * the handle and header, build the will message, register the session, then connect under
     * publishLock.
     */
    public void connectToServer(MqttCallback callback, IMqttActionListener internalCallback,
            PropertyChangeListener listener) {
        this.conversationListener = (ChatMqttCallback)callback;
        connectOptions = new MqttConnectOptions();
        String hostname = config.getHost();
        int port = Integer.parseInt(config.getPort());
        String clientId = getClientKey();

        boolean cleanSession = config.isCleanSession();
        boolean ssl = config.isSsl();
        String serverUri = buildServerUri(hostname, port, ssl);
        MqttAndroidClient client = ClientRegistry.getInstance(context).createClient(context, serverUri, clientId);

        if (ssl) {
            try {
                // With SSL, the TLS context trusts only the certificates in the BKS keystore
                // loaded from the raw resource "boyim". If loading fails, the exception is caught,
                // no socket factory is set, and connecting continues.
                KeyStore ks = KeyStore.getInstance("BKS");
                InputStream in = context.getResources().openRawResource(
                        context.getResources().getIdentifier("boyim", "raw", context.getPackageName()));
                char[] password = "KEYSTORE_PASSWORD".toCharArray();
                ks.load(in, password);
                in.close();
                TrustManagerFactory factory = TrustManagerFactory
                        .getInstance("X509");
                factory.init(ks);
                TrustManager[] tms = factory.getTrustManagers();
                SSLContext sslContext;
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tms, null);
                SSLSocketFactory sf = sslContext.getSocketFactory();
                connectOptions.setSocketFactory(sf);

            } catch (IOException | KeyStoreException | NoSuchAlgorithmException
                    | CertificateException | KeyManagementException e) {
            }
        }

        if(TextUtils.isEmpty(clientHandle)){
            setClientHandle(buildClientHandle());
        }
        int qos = config.getQos();
        boolean retained = config.getRetain();
        boolean connectError = true;
        BoyimProto.Header myHeader = getHeader();
        if(myHeader == null) {
            myHeader = BoyimProto.Header.newBuilder().setGid(config.getGameId())
                            .setSiteId(config.getSiteId()).setStationId(config.getStationId()).setRole(config.getRole())
                            .build();
            setHeader(myHeader);
        }
        // The will message is rebuilt with end type 2 and the current clock.
        logoutMessage = BoyimProto.LogoutMessage.newBuilder().setHeader(myHeader)
                                .setClock(System.currentTimeMillis()).setEndType(2).build();
        String username = config.getUserName();
        String password = config.getUserPwd();
        int timeOut = config.getTimeout();
        int keepAlive = config.getKeepAlive();

        ClientSession clientSession = new ClientSession(clientHandle, clientId, hostname,
                                                        port, context, client, ssl);
        clientSession.registerChangeListener(listener);
        clientSession.setState(ClientSession.ClientState.CONNECTING);
        connectOptions.setCleanSession(cleanSession);
        connectOptions.setConnectionTimeout(timeOut);
        connectOptions.setKeepAliveInterval(keepAlive);
        // ConnectionDefaults.UNSET marks an absent credential. Only real values are put into the
        // connect options.
        if(!username.equals(ConnectionDefaults.UNSET)) {
            connectOptions.setUserName(username);
        }
        if(!password.equals(ConnectionDefaults.UNSET)){
            connectOptions.setPassword(password.toCharArray());
        }
        // If setWill throws, onFailure is called and connectError stays true. The session is still
        // registered below, but connect is skipped.
        try{
            String willTopic = getLogoutTopic();
            connectOptions.setWill(willTopic, logoutMessage.toByteArray(), qos, retained);
            connectError = false;
        }catch (Exception e) {
            internalCallback.onFailure(null, e);
        }
        client.setCallback(callback);
        client.setServiceListener(new NoOpServiceListener());
        clientSession.setConnectOptions(connectOptions);
        // The session must be registered before connecting, since the other methods find the
        // client through ClientRegistry by clientHandle.
        ClientRegistry.getInstance(context).addSession(clientSession);
        try {
            if(!connectError) {
                synchronized (publishLock) {
                    client.connect(connectOptions, null, internalCallback);
                }
            }
        }catch (MqttException e) {
            internalCallback.onFailure(null, e);
        }
    }

    public void disconnectFromServer() {
        // Get the client for the handle used to identify the server connection
        ClientSession client = ClientRegistry.getInstance(context).getSession(clientHandle);
        // The state is captured before it is overwritten because the completion callback needs it.
        // A FINSHED state is kept as it is, and any other state becomes DISCONNECTED.
        final ConnectionState previousState = getState();
        String temp = "disConnectToServer ：go in isConnected="+client.isConnected()+";status="+previousState;
        if (previousState != ConnectionState.FINSHED){
            setConnectionState(ConnectionState.DISCONNECTED);
        }
        // When the client is already disconnected, this returns without calling releaseSession.
        if (!client.isConnected()) {
            return;
        }
        // On a normal disconnect, the session is released only after the MQTT disconnect
        // completes, and only if the previous state was not FINSHED or relogin is allowed.
        ActionCallback callback = new ActionCallback(context, ActionCallback.ActionType.DISCONNECT, clientHandle) {
            @Override
            public void onCompleted() {
                if(previousState != ConnectionState.FINSHED || isAllowRelogin()) {
                    releaseSession();
                }
            }
        };
        try {
            client.getClient().disconnect(null, callback);
            client.setState(ClientSession.ClientState.DISCONNECTING);
        } catch (MqttException e) {
            // If disconnect throws, the same release rule is applied at once, because no
            // completion callback will fire.
            client.addAction("Client failed to disconnect");
            if(previousState != ConnectionState.FINSHED || isAllowRelogin()) {
                releaseSession();
            }
        }
    }

    public void setAllowRelogin(boolean allowRelogin) {
        this.allowRelogin = allowRelogin;
    }

    private boolean isAllowRelogin() {
        return allowRelogin;
    }

    public void setAutoConnect(boolean autoConnect){
        this.autoConnect = autoConnect;
    }

    public boolean isAutoConnect(){
        return autoConnect;
    }

    public void saveShiftFid(){
        // Stores the current destination fid, which may be null when no service station id is
        // configured.
        this.shiftFid = getDestFid();
    }

    public void setShiftFid(String shiftFid){
        this.shiftFid = shiftFid;
    }

    public String getShiftFid(){
        return shiftFid;
    }

    public void releaseSession() {
        // Order matters: the state is reset, the request helper is called with nulls, the
        // singleton and conversation cache are cleared, the callback is released, and the Activity
        // is finished last. The context must be a BaseActivity or the casts throw
        // ClassCastException.
        setConnectionState(ConnectionState.DISCONNECTED);
        ((BaseActivity)context).getRequestHelper().request(null, null);
        clearInstance();
        ConversationCache.clear();
        if(conversationListener != null){
            conversationListener.release();
        }
        ((BaseActivity) context).finish();
    }

    public static enum MessageType{
        LOGIN,SHIFT,LOGOUT, PREPARE_CHAT,ACT_SERVER,CHAT, RELOGIN
    }

    /**
     * Each getCode value equals the constant's ordinal, from DISCONNECTED = 0 up to FINSHED = 6.
     */
    public enum ConnectionState {
        DISCONNECTED {
            @Override
            public int getCode() {
                return 0;
            }
        },CONNECTING {
            @Override
            public int getCode() {
                return 1;
            }
        },CONNECTED {
            @Override
            public int getCode() {
                return 2;
            }
        },LOGINED {
            @Override
            public int getCode() {
                return 3;
            }
        },SHIFTED {
            @Override
            public int getCode() {
                return 4;
            }
        }, SESSION {
            @Override
            public int getCode() {
                return 5;
            }
        }, FINSHED {
            @Override
            public int getCode() {
                return 6;
            }
        };

        public abstract int getCode();
    }

    /**
     * Builds the MQTT server URI and stores it as the current one.
     */
    public String buildServerUri(String hostName, int port, boolean ssl) {
        String uriType = ssl ? "ssl://" : "tcp://";
        String uri = uriType + hostName + ":" + port;
        setServerUri(uri);
        return uri;
    }

    public String buildClientHandle() {
        String uri = getServerUri();
        uri += getClientKey();
        return uri;
    }

    public synchronized String getClientKey() {
        return config.getGameId() + "/" + config.getSiteId()+"/"+ config.getStationId();
    }

    /**
     * The same ids with no separators, for example "g1", "0" and "42" give "g1042".
     */
    public synchronized String getRawClientKey() {
        return config.getGameId() + config.getSiteId()+ config.getStationId();
    }

    public synchronized String getStoredServiceFid() {
        // Preferred service fid previously written by saveDestFid. It is sent in LOGIN requests
        // when non-empty.
        return ConfigPrefs.getServiceFidTag(context);
    }

    public synchronized String getDestFid() {
        // Returns null when the service station id is empty, otherwise
        // "serviceGame/serviceSite/serviceStation".
        if (TextUtils.isEmpty(config.getServiceStationId())) {
            return null;
        }else {
            return config.getServiceGameId() + "/" + config.getServiceSiteId() + "/" + config.getServiceStationId();
        }
    }

    public void saveDestFid(){
        // Persists the current destination fid, which is null when no service station id is
        // configured.
        ConfigPrefs.setServiceFidTag(context, getDestFid());
    }

    public String getShiftDest() {
        return shiftDest;
    }

    public void setShiftDest(String shiftDest) {
        this.shiftDest = shiftDest;
    }

    /**
     * Builds the instance from BaseActivity.currentActivity when none exists. It returns null if
     * there is no current activity.
     */
    public static synchronized ConversationClient getInstance(){
        if(instance == null){
            BaseActivity context = BaseActivity.currentActivity;
            if(context != null){
                    instance = new ConversationClient(context);
            }
        }
        return instance;
    }

    /**
     * With no instance, a null or non-BaseActivity context returns null. With an instance, a
     * different BaseActivity replaces it, while null, the same context, or a non-BaseActivity
     * context keeps the existing one.
     */
    public static synchronized ConversationClient getInstanceFor(Context context){
        if(instance == null){
            if(context != null){
                if(context instanceof BaseActivity) {
                    instance = new ConversationClient(context);
                }else{
                    return null;
                }
            }
        }else {
            Context currentContext = instance.getContext();
            if(context instanceof BaseActivity && currentContext != context){
                instance = null;
            }
            if(instance == null){
                instance = new ConversationClient(context);
            }
        }
        return instance;
    }

    public static void clearInstance(){
        instance = null;
    }

    /**
     * Each field prefers the value in the params JSON from LanveriaCustomerServiceManager and
     * falls back to device or app data. If parsing fails, lastError is set and the JSON filled so
     * far is returned; for example, invalid params give "{}".
     */
    public String generateClientInfo(String avatarUri, Context context) {
        if (context != null) {
            JSONObject userInfo = null;
            try {
                userInfo = new JSONObject();
                String lanveriaInfo = LanveriaCustomerServiceManager.getInstance().getParams();
                JSONObject boyInfos = new JSONObject(lanveriaInfo);
                userInfo.put("nickname", boyInfos.optString("nickname"));
                userInfo.put("avatarUri", avatarUri);
                userInfo.put("vipLevel", boyInfos.optString("vipLevel","0"));
                userInfo.put("gameName", boyInfos.optString("gameName",DeviceInfo.getAppName(context)));
                userInfo.put("accountType",boyInfos.optString("accountType",context.getResources().getString(R.string.lanveria_kefy_casual_user)));
                userInfo.put("client", boyInfos.optString("client",""));
                // The user id falls back to the params' stationId and then to an empty string.
                userInfo.put("userID", boyInfos.optString("userID",boyInfos.optString("stationId")));
                userInfo.put("deviceType", boyInfos.optString("deviceType","Android"));
                userInfo.put("connectivity", boyInfos.optString("connectivity",NetworkUtils.getNetworkType(context)));
                userInfo.put("gameVersion", boyInfos.optString("gameVersion",DeviceInfo.getVersionName(context)));
                userInfo.put("mac", boyInfos.optString("mac",NetworkUtils.getMacAddress(context)));
                userInfo.put("ip", boyInfos.optString("ip",NetworkUtils.getIpAddress()));
                userInfo.put("browser", boyInfos.optString("browser","other"));
                userInfo.put("sdkVersion", readSdkVersion(context));
                userInfo.put("appId", boyInfos.optString("appId",""));

                // The device-detail fields are added only when the READ_PHONE_STATE permission
                // call returns true. getScreenSize casts the context to Activity.
                if(PermissionUtils.requestPermission(context, Manifest.permission.READ_PHONE_STATE, 0,
                        true)) {
                    userInfo.put("deviceDetail", boyInfos.optString("deviceDetail",DeviceInfo.getBrand() + " " + DeviceInfo.getModel()));
                    userInfo.put("screen", boyInfos.optString("screen",DeviceInfo.getScreenSize((Activity)context)));
                    userInfo.put("OSVersion", boyInfos.optString("OSVersion",DeviceInfo.getOsVersion()));
                    userInfo.put("jailbreak", boyInfos.optBoolean("jailbreak",DeviceInfo.isRooted()));
                    userInfo.put("operator", boyInfos.optString("operator",""+TelephonyUtils.getInstance(context).operator));
                    userInfo.put("lang",DeviceInfo.getLanguage());
                }

            } catch (Exception e) {
                lastError = "generateClientInfo error,cause: "+e.getMessage();
                e.printStackTrace();
            }
            return userInfo.toString();
        } else {
            lastError = "generateClientInfo error,cause Context=null";
            return "";
        }
    }

    private String readSdkVersion(Context context) {
        String version = "1.0.0";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Reads meta-data "sdk_version". Only NameNotFoundException is caught here, unlike
            // getSdkVersion, which catches every exception.
            version = appInfo.metaData.getString("sdk_version", "1.0.0");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public String getClientHandle(){
        // Built lazily, so calling this before connectToServer also fixes the handle that connect
        // will reuse.
        if(TextUtils.isEmpty(this.clientHandle)){
            setClientHandle(buildClientHandle());
        }
        return this.clientHandle;
    }

    public void setClientHandle(String clientHandle) {
        this.clientHandle = clientHandle;
    }

    public String getServerUri() {
        // buildServerUri stores its result in serverUri as a side effect, which is why only the
        // field is returned.
        if(TextUtils.isEmpty(serverUri)){
            buildServerUri(config.getHost(), Integer.parseInt(config.getPort()), config.isSsl());
        }
        return serverUri;
    }

    public void setServerUri(String serverUri) {
        this.serverUri = serverUri;
    }

    public BoyimProto.Header getHeader() {
        // Built from the config on first use and cached. connectToServer and the LOGOUT and
        // PREPARE_CHAT cases rely on this method rather than the raw field.
        if(header == null){
            BoyimProto.Header myHeader = BoyimProto.Header.newBuilder().setGid(config.getGameId())
                                         .setSiteId(config.getSiteId()).setStationId(config.getStationId()).setRole(config.getRole())
                                         .build();
            setHeader(myHeader);
        }
        return header;
    }

    public void setHeader(BoyimProto.Header header) {
        this.header = header;
    }

    /**
     * Login, logout, ack and subscribe topics are under this client's own key. The chat-ready and
     * chat topics below are under the destination fid, so with no destination they start with
     * "null/".
     */
    public String getLogoutTopic() {
        return getClientKey() + "/act/logout";
    }
    public String getLoginTopic() {
        return getClientKey() + "/act/login";
    }
    public String getSubscribeTopic() { return getClientKey() + "/msg/+"; }
    public String getChatReadyTopic() { return getDestFid() + "/msg/chatready"; }
    public String getChatAckTopic() { return getClientKey() + "/act/chatack"; }
    public String getChatTopic() { return getDestFid() + "/msg/chat"; }

    public ClientConfig getConfig() {
        return config;
    }

    public String getLastError() {
        return lastError;
    }

    public boolean isProductionMode() {
        // Production mode means the service site id is exactly "0". It gates setLoginFlag.
        return isZeroString(config.getServiceSiteId());
    }

    public boolean isZeroString(String destStr){
        // Comparing from the constant makes a null argument return false instead of throwing.
        final String ZERO_STRING = "0";
        if(ZERO_STRING.equals(destStr)){
            return true;
        }else {
            return false;
        }
    }
}
