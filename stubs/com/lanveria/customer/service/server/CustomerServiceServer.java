/*
 * Stands in for the customer-service server (a game's server, not rebuilt here): a plain stand-in
 * on loopback. An embedded Moquette broker carries the chat; a service desk connected to it answers
 * the client's protocol (login, chat-ready, chat, acks, logout) the way ConversationClient and
 * ChatMqttCallback expect; HttpApi serves the HTTP addresses of main.Constant. Everything is kept
 * in memory. Run from main, it reads console lines that act as the service desk (see command).
 */
package com.lanveria.customer.service.server;

import com.lanveria.customer.service.domain.BoyimProto.ChatMessage;
import com.lanveria.customer.service.domain.BoyimProto.ChatMessageAck;
import com.lanveria.customer.service.domain.BoyimProto.ChatReadyRequest;
import com.lanveria.customer.service.domain.BoyimProto.ChatReadyResponse;
import com.lanveria.customer.service.domain.BoyimProto.EndSession;
import com.lanveria.customer.service.domain.BoyimProto.Header;
import com.lanveria.customer.service.domain.BoyimProto.LoginRequest;
import com.lanveria.customer.service.domain.BoyimProto.LoginResponse;
import com.lanveria.customer.service.domain.BoyimProto.LogoutMessage;
import com.lanveria.customer.service.domain.BoyimProto.ShiftSession;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CustomerServiceServer implements MqttCallback {

    public static final String HOST = "127.0.0.1";
    public static final int DEFAULT_MQTT_PORT = 18830;
    public static final int DEFAULT_HTTP_PORT = 18080;
    /**
     * The service desks, as fids "gid/siteId/stationId": two agents at site "0" (the client's
     * production mode) and a self-service robot at site "1" (where the client shows robot menus).
     */
    public static final String[] AGENTS = {"kefu/0/101", "kefu/0/102", "kefu/1/robot"};
    static final String TXT = "1";
    static final String ROBOT = "7";

    /** One chat session of a client key ("gid/siteId/stationId"). */
    public static class Session {
        public String sessionId;
        public String agent;
        public String clientInfo;
        public boolean online;
        public boolean ready;
        public boolean ended;
    }

    /** One chat line, as the message history serves it. */
    static class Entry {
        long id;
        String clientKey;
        String sessionId;
        String agent;
        int fromClient;
        long seqId;
        String type;
        String msg;
        long clock;
    }

    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, List<Entry>> held = new HashMap<String, List<Entry>>();
    private final Map<String, List<List<Long>>> acks = new HashMap<String, List<List<Long>>>();
    private final Map<String, List<String>> events = new HashMap<String, List<String>>();
    final List<Entry> log = new ArrayList<Entry>();
    private final ExecutorService desk = Executors.newSingleThreadExecutor();
    private int sessionCount;
    private long lastSeq;

    private Server broker;
    private MqttClient client;
    private HttpApi http;
    private int mqttPort;

    public static void main(String[] args) throws Exception {
        int mqttPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_MQTT_PORT;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_HTTP_PORT;
        final CustomerServiceServer server = new CustomerServiceServer();
        server.start(mqttPort, httpPort);
        System.out.println("customer-service stand-in: mqtt tcp://" + HOST + ":" + mqttPort + ", http http://" + HOST + ":" + httpPort);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
            }
        });
        // The console: each line read acts as the service desk and prints one line.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) System.out.println(server.command(line.trim()));
        }
        Thread.currentThread().join();
    }

    /** One console line, done through the member of the same name; returns what to print. */
    String command(String line) {
        String[] w = line.split(" ", 4);
        try {
            switch (w[0]) {
                case "say":
                    return "seq " + say(w[1], w[2], w[3]);
                case "putFile":
                    File file = new File(line.substring(8));
                    return "http://" + HOST + ":" + getHttpPort() + http.putFile(file.getName(), Files.readAllBytes(file.toPath()));
                case "shiftSession":
                    shiftSession(w[1], w[2]);
                    return "ok";
                case "endSession":
                    endSession(w[1], Integer.parseInt(w[2]));
                    return "ok";
                case "logoutService":
                    logoutService(w[1], Integer.parseInt(w[2]));
                    return "ok";
                case "dropClient":
                    return "" + dropClient(w[1]);
                case "answerAdvise":
                    return "reply " + http.answerAdvise(Integer.parseInt(w[1]), line.split(" ", 3)[2]);
                case "records":
                    return "" + http.records(w[1]);
                case "events":
                    return "" + events(w[1]);
                case "heldCount":
                    return "" + heldCount(w[1]);
            }
            return "commands: say KEY TYPE BODY, putFile PATH, shiftSession KEY AGENT, endSession KEY END_TYPE, logoutService KEY END_TYPE,"
                    + " dropClient KEY, answerAdvise ID TEXT, records KIND, events KEY, heldCount KEY";
        } catch (Exception e) {
            return "error: " + e;
        }
    }

    /** Port 0 takes a free port; getMqttPort() and getHttpPort() tell which. */
    public void start(int mqttPort, int httpPort) throws Exception {
        for (int tries = 1; broker == null; tries++) {
            if (mqttPort == 0) {
                java.net.ServerSocket free = new java.net.ServerSocket(0);
                this.mqttPort = free.getLocalPort();
                free.close();
            } else {
                this.mqttPort = mqttPort;
            }
            Properties props = new Properties();
            props.setProperty("host", HOST);
            props.setProperty("port", String.valueOf(this.mqttPort));
            props.setProperty("allow_anonymous", "true");
            props.setProperty("persistence_enabled", "false");
            props.setProperty("telemetry_enabled", "false");
            Server server = new Server();
            try {
                server.startServer(new MemoryConfig(props));
                client = new MqttClient("tcp://" + HOST + ":" + this.mqttPort, "customer-service-desk", new MemoryPersistence());
                client.setTimeToWait(10000);
                client.setCallback(this);
                client.connect();
                client.subscribe("+/+/+/act/+", 1);
                for (String agent : AGENTS) {
                    client.subscribe(agent + "/msg/chatready", 1);
                    client.subscribe(agent + "/msg/chat", 1);
                }
                broker = server;
            } catch (Exception e) {
                // Another socket took the free port meanwhile, or the new broker dropped the desk's
                // first connection: start again.
                if (client != null) client.close(true);
                client = null;
                server.stopServer();
                if (tries == 5) throw e;
            }
        }
        http = new HttpApi(this);
        http.start(HOST, httpPort);
    }

    public void stop() {
        try {
            http.stop();
            client.disconnect();
            client.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        broker.stopServer();
        desk.shutdown();
    }

    public int getMqttPort() {
        return mqttPort;
    }

    public int getHttpPort() {
        return http.getPort();
    }

    public HttpApi getHttpApi() {
        return http;
    }

    /* ---- what the service does on its own (called by tests or an operator) ---- */

    /** The service writes text to the client: live on K/msg/chat, or held for chatoff when the client is away. */
    public long say(String clientKey, String text) {
        return say(clientKey, TXT, text);
    }

    /** As say(clientKey, text) for any message type (MqttMessage.Type.getValue() as text), e.g. a picture's URL. */
    public long say(final String clientKey, final String type, final String msg) {
        return call(new Callable<Long>() {
            public Long call() throws Exception {
                Session s = sessions.get(clientKey);
                Entry e = record(clientKey, s, 0, nextSeq(), type, msg);
                if (s != null && s.online && !s.ended) {
                    publishChat(clientKey, s, e, "/msg/chat");
                } else {
                    held(clientKey).add(e);
                }
                return e.seqId;
            }
        });
    }

    public void endSession(final String clientKey, final int endType) {
        call(new Callable<Void>() {
            public Void call() throws Exception {
                Session s = sessions.get(clientKey);
                String[] k = clientKey.split("/");
                publish(clientKey + "/msg/end", EndSession.newBuilder().setHeader(header(s.agent)).setSessionId(s.sessionId)
                        .setClientGid(k[0]).setClientSiteId(k[1]).setClientStationId(k[2]).setEndType(endType).build().toByteArray());
                s.ended = true;
                return null;
            }
        });
    }

    /** Asks the client to move to another desk (one of AGENTS); the client logs in again with from/dest fids. */
    public void shiftSession(final String clientKey, final String toAgent) {
        call(new Callable<Void>() {
            public Void call() throws Exception {
                Session s = sessions.get(clientKey);
                publish(clientKey + "/msg/shift", ShiftSession.newBuilder().setHeader(header(s.agent)).setSessionId(s.sessionId)
                        .setShiftToFid(toAgent).build().toByteArray());
                return null;
            }
        });
    }

    /** The agent logs out of the client's session, which ends it. */
    public void logoutService(final String clientKey, final int endType) {
        call(new Callable<Void>() {
            public Void call() throws Exception {
                Session s = sessions.get(clientKey);
                publish(clientKey + "/msg/logout", LogoutMessage.newBuilder().setHeader(header(s.agent)).setSessionId(s.sessionId)
                        .setServiceGid(part(s.agent, 0)).setServiceSiteId(part(s.agent, 1)).setServiceStationId(part(s.agent, 2))
                        .setClock(System.currentTimeMillis()).setEndType(endType).setExtra(s.agent).build().toByteArray());
                s.ended = true;
                return null;
            }
        });
    }

    /** Cuts the client's MQTT connection from the broker side. */
    public boolean dropClient(String clientKey) {
        return broker.disconnectClient(clientKey);
    }

    /* ---- what the service has seen ---- */

    public Session session(final String clientKey) {
        return call(new Callable<Session>() {
            public Session call() {
                return sessions.get(clientKey);
            }
        });
    }

    public int heldCount(final String clientKey) {
        return call(new Callable<Integer>() {
            public Integer call() {
                return held(clientKey).size();
            }
        });
    }

    /** Each ack message the client sent, as its list of seq ids. */
    public List<List<Long>> acks(final String clientKey) {
        return call(new Callable<List<List<Long>>>() {
            public List<List<Long>> call() {
                List<List<Long>> list = acks.get(clientKey);
                return list == null ? new ArrayList<List<Long>>() : new ArrayList<List<Long>>(list);
            }
        });
    }

    /** What the client sent, in order: "login", "shift", "chatready", "chat:<msg>", "chatack", "logout:<end type>". */
    public List<String> events(final String clientKey) {
        return call(new Callable<List<String>>() {
            public List<String> call() {
                List<String> list = events.get(clientKey);
                return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
            }
        });
    }

    /** Chat lines of a client, oldest first; robot menus and picks are left out, as the client's store leaves them out. */
    List<Entry> history(final String clientKey) {
        return call(new Callable<List<Entry>>() {
            public List<Entry> call() {
                List<Entry> list = new ArrayList<Entry>();
                for (Entry e : log) {
                    if (e.clientKey.equals(clientKey) && !e.type.equals(ROBOT)) list.add(e);
                }
                return list;
            }
        });
    }

    /* ---- the protocol ---- */

    @Override
    public void messageArrived(final String topic, final MqttMessage message) {
        desk.execute(new Runnable() {
            public void run() {
                try {
                    handle(topic, message.getPayload());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void handle(String topic, byte[] payload) throws Exception {
        if (topic.endsWith("/act/login")) {
            String key = topic.substring(0, topic.length() - "/act/login".length());
            login(key, LoginRequest.parseFrom(payload));
        } else if (topic.endsWith("/act/logout")) {
            LogoutMessage logout = LogoutMessage.parseFrom(payload);
            String key = key(logout.getHeader());
            event(key, "logout:" + logout.getEndType());
            Session s = sessions.get(key);
            if (s != null) {
                // end type 2 is the will of a dropped connection: the session waits for the client
                s.online = false;
                s.ended |= logout.getEndType() != 2;
            }
        } else if (topic.endsWith("/act/chatack")) {
            ChatMessageAck ack = ChatMessageAck.parseFrom(payload);
            String key = key(ack.getHeader());
            event(key, "chatack");
            List<List<Long>> list = acks.get(key);
            if (list == null) acks.put(key, list = new ArrayList<List<Long>>());
            list.add(new ArrayList<Long>(ack.getSeqIdsList()));
            List<Entry> waiting = held(key);
            for (int i = waiting.size() - 1; i >= 0; i--) {
                if (ack.getSeqIdsList().contains(waiting.get(i).seqId)) waiting.remove(i);
            }
        } else if (topic.endsWith("/msg/chatready")) {
            ChatReadyRequest ready = ChatReadyRequest.parseFrom(payload);
            String key = key(ready.getHeader());
            event(key, "chatready");
            Session s = sessions.get(key);
            int code = 2;
            if (s != null && !s.ended && s.sessionId.equals(ready.getSessionId())) {
                code = s.ready ? 3 : 1;
                s.ready = true;
                s.online = true;
                s.clientInfo = ready.getClientInfo();
            }
            String agent = s != null ? s.agent : AGENTS[0];
            JSONObject info = new JSONObject().put("nickname", "Service " + part(agent, 2)).put("avatarUri", "").put("ext", agent);
            publish(key + "/msg/chatreadyresp", ChatReadyResponse.newBuilder().setCode(code)
                    .setServiceInfo(info.toString()).build().toByteArray());
        } else if (topic.endsWith("/msg/chat")) {
            ChatMessage chat = ChatMessage.parseFrom(payload);
            String key = key(chat.getHeader());
            event(key, "chat:" + chat.getMsg());
            Session s = sessions.get(key);
            record(key, s, 1, chat.getSeqId(), chat.getType(), chat.getMsg());
            if (s != null && !s.ended) {
                s.online = true;
                String[] answer = answer(chat.getType(), chat.getMsg());
                publishChat(key, s, record(key, s, 0, nextSeq(), answer[0], answer[1]), "/msg/chat");
            }
        }
    }

    /**
     * A login with a from fid is a shift to the dest agent. Otherwise the client gets its live
     * session back (code 5) or a new one (code 1) with the dest, the preferred or the first agent;
     * then the messages held for it follow on chatoff.
     */
    private void login(String key, LoginRequest request) throws Exception {
        boolean shift = !request.getFromServiceFid().isEmpty();
        event(key, shift ? "shift" : "login");
        Session s = sessions.get(key);
        int code = 5;
        if (s == null || s.ended) {
            s = new Session();
            s.sessionId = "session-" + (++sessionCount);
            sessions.put(key, s);
            code = 1;
        } else if (shift) {
            code = 1;
            s.ready = false;
        }
        String want = request.getDestServiceFid().isEmpty() ? request.getPreferredServiceFid() : request.getDestServiceFid();
        s.agent = AGENTS[0];
        for (int i = AGENTS.length - 1; i >= 0; i--) {
            if (AGENTS[i].equals(want) || shift && want.isEmpty() && !AGENTS[i].equals(request.getFromServiceFid())) {
                s.agent = AGENTS[i];
            }
        }
        s.online = true;
        List<Entry> waiting = held(key);
        publish(key + "/msg/loginresp", LoginResponse.newBuilder().setCode(code).setReturnMsg(code == 1 ? "ok" : "resumed")
                .setServiceGid(part(s.agent, 0)).setServiceSiteId(part(s.agent, 1)).setServiceStationId(part(s.agent, 2))
                .setSessionId(s.sessionId).setOffmsgNum(waiting.size()).build().toByteArray());
        for (Entry e : waiting) {
            e.sessionId = s.sessionId;
            e.agent = s.agent;
            publishChat(key, s, e, "/msg/chatoff");
        }
    }

    /**
     * The agent's answer, worked out from what the client sent: media come back as the same media,
     * a robot menu pick is named back, and text is quoted with its length in words.
     */
    static String[] answer(String type, String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            if (json.has("remoteUrl")) return new String[]{type, json.getString("remoteUrl")};
            if (json.has("text")) return new String[]{TXT, "You chose \"" + json.getString("text") + "\""};
        } catch (Exception notJson) {
        }
        String trimmed = msg.trim();
        int words = trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
        return new String[]{TXT, "You wrote \"" + trimmed + "\" (" + words + (words == 1 ? " word" : " words") + ")"};
    }

    private void publishChat(String key, Session s, Entry e, String suffix) throws Exception {
        publish(key + suffix, ChatMessage.newBuilder().setHeader(header(s.agent)).setSessionId(s.sessionId)
                .setSeqId(e.seqId).setType(e.type).setMsg(e.msg).build().toByteArray());
    }

    private void publish(String topic, byte[] payload) throws Exception {
        client.publish(topic, payload, 1, false);
    }

    private Entry record(String key, Session s, int fromClient, long seqId, String type, String msg) {
        Entry e = new Entry();
        e.id = log.size() + 1;
        e.clientKey = key;
        e.sessionId = s == null ? "" : s.sessionId;
        e.agent = s == null ? "" : s.agent;
        e.fromClient = fromClient;
        e.seqId = seqId;
        e.type = type;
        e.msg = msg;
        // a line is timed by its seq id, as the client times it: both sides send millisecond clocks
        e.clock = seqId;
        log.add(e);
        return e;
    }

    /** Seq ids are millisecond clocks (the client times offline rows by them), kept unique. */
    private long nextSeq() {
        lastSeq = Math.max(lastSeq + 1, System.currentTimeMillis());
        return lastSeq;
    }

    private List<Entry> held(String key) {
        List<Entry> list = held.get(key);
        if (list == null) held.put(key, list = new ArrayList<Entry>());
        return list;
    }

    private void event(String key, String what) {
        List<String> list = events.get(key);
        if (list == null) events.put(key, list = new ArrayList<String>());
        list.add(what);
    }

    private static String key(Header header) {
        return header.getGid() + "/" + header.getSiteId() + "/" + header.getStationId();
    }

    private static Header header(String agent) {
        return Header.newBuilder().setGid(part(agent, 0)).setSiteId(part(agent, 1)).setStationId(part(agent, 2)).setRole("3").build();
    }

    private static String part(String fid, int index) {
        return fid.split("/")[index];
    }

    <T> T call(Callable<T> task) {
        try {
            return desk.submit(task).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
