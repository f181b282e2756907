/*
 * Holds the chat's connection and display settings, and instances can only be made through
 * ClientConfigBuilder. The builder starts from host and port and collects values through chained
 * setters, and build() copies them into a new ClientConfig. Afterwards only the avatar, session id
 * and service fields can change. Some accessors read process-wide values from Constant instead of
 * fields, so their results follow Constant. The user name and password are replaced with a default
 * when null, so they are never null.
 */
package com.lanveria.customer.service.main;

/**
 * The chat's settings, read from the "lanveria_im_infos" bundle, plus the service and session
 * values the login and chat-ready replies fill in.
 */
public class ClientConfig {

    private String host;
    private String port;
    private String gameId;
    private String siteId;
    private String stationId;
    private String role;
    private int qos;
    private boolean cleanSession;
    private int keepAlive;
    private int timeout;
    private boolean retain;
    private boolean ssl;
    private String sslKey;
    private String userName;
    private String userPwd;
    private String nickName;
    private String avatar;
    private boolean appear;
    private boolean inform;
    private boolean comment;
    private String sessionId;
    private String commentShow;
    private boolean timeOrder;
    private boolean contactMode;

    /**
     * No builder method or setter here assigns customName, serverId or skipStorageFlag, so every
     * instance returns these initial values. skipStorageFlag is the text "0", not a number.
     */
    private String customName = "";
    private String serverId = "";
    private String skipStorageFlag = "0";

    /**
     * The service fields start null and are filled only through their setters after construction;
     * the builder never touches them. Callers must allow for null until those setters have run.
     */
    private String serviceGameId;
    private String serviceSiteId;
    private String serviceStationId;
    private String serviceNickname;
    private String serviceAvatarUri;
    private String serviceExt;

    /**
     * Private, so a ClientConfig can only come from ClientConfigBuilder.build(). Each builder
     * value is copied here once, so changing the builder later does not reach a config already
     * built.
     */
    private ClientConfig(ClientConfigBuilder builder) {
        host = builder.host;
        port = builder.port;
        gameId = builder.gameId;
        siteId = builder.siteId;
        stationId = builder.stationId;
        role = builder.role;
        qos = builder.qos;
        cleanSession = builder.cleanSession;
        keepAlive = builder.keepAlive;
        timeout = builder.timeout;
        retain = builder.retain;
        ssl = builder.ssl;
        sslKey = builder.sslKey;
        // A null user name or password becomes ConnectionDefaults.UNSET. A builder that never set
        // credentials therefore yields UNSET for both, never null.
        userName = builder.userName == null ? ConnectionDefaults.UNSET : builder.userName;
        userPwd = builder.userPwd == null ? ConnectionDefaults.UNSET : builder.userPwd;
        nickName = builder.nickName;
        avatar = builder.avatarUri;
        appear = builder.appear;
        inform = builder.inform;
        comment = builder.comment;
        sessionId = builder.sessionId;
        commentShow = builder.commentShow;
        timeOrder = builder.timeOrder;
        contactMode = builder.contactMode;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getGameId() {
        return gameId;
    }

    /**
     * Returns the same gameId field as getGameId.
     */
    public String getGid() {
        return gameId;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getStationId() {
        return stationId;
    }

    /** The user is the station: the same id goes out as client_id. */
    public String getUid() {
        return stationId;
    }

    public String getRole() {
        return role;
    }

    public int getQos() {
        return qos;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean getRetain() {
        return retain;
    }

    public boolean isSsl() {
        return ssl;
    }

    /**
     * Returns the value given to the builder's setSslKey under a different name.
     */
    public String getEncryptionKey() {
        return sslKey;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Reads the timeOrder flag set through setTimeOrder. isShowContact below reads contactMode in
     * the same way.
     */
    public boolean isUse24HourFormat() {
        return timeOrder;
    }

    public boolean isShowContact() {
        return contactMode;
    }

    public String getCustomName() {
        return customName;
    }

    public String getServerId() {
        return serverId;
    }

    public String getSkipStorageFlag() {
        return skipStorageFlag;
    }

    /**
     * Reads the static Constant.token on every call. Every ClientConfig therefore returns the same
     * current token, not one captured when the config was built.
     */
    public String getToken() {
        return Constant.token;
    }

    /**
     * Follows the static Constant.isHttps, not this config's own ssl flag. Switching Constant to
     * https makes every config report that a token is required.
     */
    public boolean isTokenRequired() {
        return Constant.isHttps;
    }

    public String getServiceGameId() {
        return serviceGameId;
    }

    public void setServiceGameId(String serviceGameId) {
        this.serviceGameId = serviceGameId;
    }

    public String getServiceSiteId() {
        return serviceSiteId;
    }

    public void setServiceSiteId(String serviceSiteId) {
        this.serviceSiteId = serviceSiteId;
    }

    public String getServiceStationId() {
        return serviceStationId;
    }

    public void setServiceStationId(String serviceStationId) {
        this.serviceStationId = serviceStationId;
    }

    public String getServiceNickname() {
        return serviceNickname;
    }

    public void setServiceNickname(String serviceNickname) {
        this.serviceNickname = serviceNickname;
    }

    public void setServiceAvatarUri(String serviceAvatarUri) {
        this.serviceAvatarUri = serviceAvatarUri;
    }

    public void setServiceExt(String serviceExt) {
        this.serviceExt = serviceExt;
    }

    @Override
    public String toString() {
        // Lists connection and service fields but leaves out the user name, password, key and
        // token.
        return "ClientConfig{host=" + host + ", port=" + port + ", gameId=" + gameId + ", siteId=" + siteId
                + ", stationId=" + stationId + ", role=" + role + ", qos=" + qos + ", ssl=" + ssl
                + ", sessionId=" + sessionId + ", service=" + serviceGameId + "/" + serviceSiteId + "/"
                + serviceStationId + "}";
    }

    /**
     * Mirrors ClientConfig's fields, and unset ones keep Java defaults (null, 0, false). A builder
     * given only host and port builds a config with qos 0, keepAlive 0, timeout 0 and every flag
     * false.
     */
    public static class ClientConfigBuilder {
        private String host;
        private String port;
        private String gameId;
        private String siteId;
        private String stationId;
        private String role;
        private int qos;
        private boolean cleanSession;
        private int keepAlive;
        private int timeout;
        private boolean retain;
        private boolean ssl;
        private String sslKey;
        private String userName;
        private String userPwd;
        private String nickName;
        private String avatarUri;
        private boolean appear;
        private boolean inform;
        private boolean comment;
        private String sessionId;
        private String commentShow;
        private boolean timeOrder;
        private boolean contactMode;

        /**
         * Host and port are the only values required up front. The port stays a String and is not
         * parsed or checked here.
         */
        public ClientConfigBuilder(String host, String port) {
            this.host = host;
            this.port = port;
        }

        public ClientConfigBuilder setGameId(String gameId) {
            this.gameId = gameId;
            return this;
        }

        public ClientConfigBuilder setSiteId(String siteId) {
            this.siteId = siteId;
            return this;
        }

        public ClientConfigBuilder setStationId(String stationId) {
            this.stationId = stationId;
            return this;
        }

        public ClientConfigBuilder setRole(String role) {
            this.role = role;
            return this;
        }

        public ClientConfigBuilder setQos(int qos) {
            this.qos = qos;
            return this;
        }

        public ClientConfigBuilder setCleanSession(boolean cleanSession) {
            this.cleanSession = cleanSession;
            return this;
        }

        public ClientConfigBuilder setKeepAlive(int keepAlive) {
            this.keepAlive = keepAlive;
            return this;
        }

        public ClientConfigBuilder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public ClientConfigBuilder setRetain(boolean retain) {
            this.retain = retain;
            return this;
        }

        public ClientConfigBuilder setSsl(boolean ssl) {
            this.ssl = ssl;
            return this;
        }

        public ClientConfigBuilder setSslKey(String sslKey) {
            this.sslKey = sslKey;
            return this;
        }

        public ClientConfigBuilder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public ClientConfigBuilder setUserPwd(String userPwd) {
            this.userPwd = userPwd;
            return this;
        }

        public ClientConfigBuilder setNickName(String nickName) {
            this.nickName = nickName;
            return this;
        }

        public ClientConfigBuilder setAvatarUri(String avatarUri) {
            this.avatarUri = avatarUri;
            return this;
        }

        public ClientConfigBuilder setAppear(boolean appear) {
            this.appear = appear;
            return this;
        }

        public ClientConfigBuilder setInform(boolean inform) {
            this.inform = inform;
            return this;
        }

        public ClientConfigBuilder setComment(boolean comment) {
            this.comment = comment;
            return this;
        }

        public ClientConfigBuilder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public ClientConfigBuilder setCommentShow(String commentShow) {
            this.commentShow = commentShow;
            return this;
        }

        public ClientConfigBuilder setTimeOrder(boolean timeOrder) {
            this.timeOrder = timeOrder;
            return this;
        }

        public ClientConfigBuilder setContactMode(boolean contactMode) {
            this.contactMode = contactMode;
            return this;
        }

        /**
         * Each call makes a new, separate ClientConfig, so one builder can produce several
         * configs.
         */
        public ClientConfig build() {
            return new ClientConfig(this);
        }
    }
}
