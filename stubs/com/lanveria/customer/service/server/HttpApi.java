/*
 * Stands in for the customer-service server's HTTP API (part of the plain stand-in started by
 * CustomerServiceServer): the paths main.Constant.setServer builds, with the request and reply
 * fields ChatHttpService uses. What it receives stays in memory, so each history returns what was
 * sent.
 */
package com.lanveria.customer.service.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class HttpApi implements HttpHandler {

    private final CustomerServiceServer server;
    private HttpServer http;
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** "rating", "advise", "report", "appeal", "statistics": each record as received, plus id and clock. */
    private final Map<String, List<JSONObject>> records = new HashMap<String, List<JSONObject>>();
    private final Set<String> tokens = new HashSet<String>();
    private int nextId;

    HttpApi(CustomerServiceServer server) {
        this.server = server;
    }

    void start(String host, int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this);
        http.start();
    }

    void stop() {
        http.stop(0);
    }

    int getPort() {
        return http.getAddress().getPort();
    }

    public synchronized List<JSONObject> records(String kind) {
        return new ArrayList<JSONObject>(list(kind));
    }

    /** Serves data at the returned path under /file/ (the service's own pictures and voices). */
    public synchronized String putFile(String name, byte[] data) {
        String path = "/file/" + (++nextId) + "_" + name;
        files.put(path, data);
        return path;
    }

    /** The service answers a piece of advice; the reply joins its thread. */
    public synchronized int answerAdvise(int adviseId, String text) throws Exception {
        JSONObject advise = find("advise", adviseId);
        advise.put("reply", text).put("reply_clock", System.currentTimeMillis());
        return addReply(advise, text, 0);
    }

    @Override
    public void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            byte[] body = read(ex.getRequestBody());
            if (method.equals("GET") && path.startsWith("/file/")) {
                byte[] data;
                synchronized (this) {
                    data = files.get(path);
                }
                send(ex, data == null ? 404 : 200, data == null ? new byte[0] : data);
                return;
            }
            JSONObject reply;
            synchronized (this) {
                reply = answer(method, path, query, ex.getRequestHeaders().getFirst("Content-Type"), body);
            }
            if (reply == null) {
                send(ex, 404, new byte[0]);
            } else {
                send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, new byte[0]);
            } catch (Exception ignored) {
            }
        }
    }

    private JSONObject answer(String method, String path, Map<String, String> q, String type, byte[] body) throws Exception {
        String[] p = path.substring(1).split("/");
        JSONObject ok = new JSONObject().put("code", 0).put("desc", "ok");
        if (method.equals("POST") && path.equals("/file/upload")) {
            Map<String, String> fields = new HashMap<String, String>();
            String file = multipart(type, body, fields);
            return file == null ? ok.put("code", 1).put("desc", "no file") : ok.put("file", file);
        } else if (path.equals("/message/offline/num")) {
            return ok.put("num", server.heldCount(q.get("fid")));
        } else if (path.equals("/message/history")) {
            return ok.put("data", messages(q));
        } else if (path.equals("/auth")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            return ok.put("token", token);
        } else if (path.equals("/dynamic")) {
            if (q.containsKey("token") && !tokens.contains(q.get("token"))) {
                return new JSONObject().put("code", 1).put("desc", "invalid token");
            }
            return ok.put("data", new JSONObject().put("fid", q.get("fid")).put("services", CustomerServiceServer.AGENTS.length)
                    .put("offline_num", server.heldCount(q.get("fid"))));
        } else if (path.equals("/complain/reply")) {
            JSONArray data = new JSONArray();
            for (JSONObject appeal : list("appeal")) {
                if (appeal.optString("gid").equals(q.get("gid")) && appeal.optString("site_id").equals(q.get("site_id"))) {
                    data.put(new JSONObject().put("id", appeal.get("id")).put("reply", appeal.optString("reply")));
                }
            }
            return ok.put("data", data);
        } else if (p.length == 2 && p[1].equals("history")) {
            return ok.put("data", page(p[0], q));
        } else if (method.equals("PUT") && p.length == 4 && path.startsWith("/advise/rating/")) {
            JSONObject json = new JSONObject(text(body));
            for (JSONObject r : replies(find("advise", Integer.parseInt(p[2])))) {
                if (r.getInt("reply_id") == Integer.parseInt(p[3])) {
                    r.put("is_resolved", json.optInt("is_resolved")).put("rating", json.optInt("rating"));
                    return ok;
                }
            }
            return ok.put("code", 1).put("desc", "no such reply");
        } else if (method.equals("POST") && p.length == 3 && path.startsWith("/advise/reply/")) {
            JSONObject json = new JSONObject(text(body));
            return ok.put("reply_id", addReply(find("advise", json.getInt("advise_id")), json.getString("reply"), 1));
        } else if (method.equals("POST") && p.length == 2 && p[0].equals("appeal")) {
            JSONObject appeal = find("appeal", Integer.parseInt(p[1]));
            JSONObject json = new JSONObject(text(body));
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                appeal.put(key, json.get(key));
            }
            return ok.put("id", appeal.get("id"));
        } else if (method.equals("POST") && path.matches("/(rating|advise|report|appeal)")) {
            JSONObject json = new JSONObject(text(body));
            json.put("id", ++nextId).put("clock", System.currentTimeMillis()).put("reply", "");
            if (p[0].equals("advise")) json.put("reply_clock", 0).put("replies", new JSONArray());
            list(p[0]).add(json);
            return ok.put("id", nextId);
        } else if (method.equals("POST") && path.equals("/statistics")) {
            JSONArray log = new JSONObject(text(body)).getJSONArray("conn_log");
            for (int i = 0; i < log.length(); i++) {
                list("statistics").add(log.getJSONObject(i));
            }
            return ok;
        }
        return null;
    }

    /** A client's chat lines older than the seq_id cursor, a message time (all when it is empty), newest first, at most `limit`. */
    private JSONArray messages(Map<String, String> q) throws Exception {
        String key = q.get("gid") + "/" + q.get("site_id") + "/" + q.get("client_id");
        long before = parseLong(q.get("seq_id"), Long.MAX_VALUE);
        List<CustomerServiceServer.Entry> lines = server.history(key);
        int limit = (int) parseLong(q.get("limit"), lines.size());
        JSONArray data = new JSONArray();
        for (int i = lines.size() - 1; i >= 0 && data.length() < limit; i--) {
            CustomerServiceServer.Entry e = lines.get(i);
            if (e.clock >= before) continue;
            data.put(new JSONObject().put("id", e.id).put("session_id", e.sessionId)
                    .put("service_id", e.agent).put("from_client", e.fromClient)
                    .put("seq_id", e.seqId).put("msg_type", Integer.parseInt(e.type)).put("msg", e.msg).put("clock", e.clock));
        }
        return data;
    }

    /** Records of one kind sent by gid/site_id/client_id, paged by start and limit. */
    private JSONArray page(String kind, Map<String, String> q) {
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (JSONObject r : list(kind)) {
            if (r.optString("gid").equals(q.get("gid")) && r.optString("client_id").equals(q.get("client_id"))) {
                mine.add(r);
            }
        }
        int start = (int) parseLong(q.get("start"), 0);
        int end = (int) Math.min(mine.size(), start + parseLong(q.get("limit"), mine.size()));
        return new JSONArray(start < end ? mine.subList(start, end) : new ArrayList<JSONObject>());
    }

    private int addReply(JSONObject advise, String text, int fromClient) throws Exception {
        advise.getJSONArray("replies").put(new JSONObject().put("reply_id", ++nextId).put("advise_id", advise.getInt("id"))
                .put("from_client", fromClient).put("reply", text).put("reply_clock", System.currentTimeMillis())
                .put("is_resolved", 0).put("rating", 0));
        return nextId;
    }

    private List<JSONObject> replies(JSONObject advise) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray array = advise.optJSONArray("replies");
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private JSONObject find(String kind, int id) {
        for (JSONObject r : list(kind)) {
            if (r.optInt("id") == id) return r;
        }
        throw new IllegalArgumentException(kind + " " + id + " not found");
    }

    private List<JSONObject> list(String kind) {
        List<JSONObject> list = records.get(kind);
        if (list == null) records.put(kind, list = new ArrayList<JSONObject>());
        return list;
    }

    /** Keeps the part named "file" under /file/<n>_<filename>; the other parts go into fields. Returns that path. */
    private String multipart(String type, byte[] body, Map<String, String> fields) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String stored = null;
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            String name = attribute(head, "name");
            String filename = attribute(head, "filename");
            if (filename != null) {
                stored = "/file/" + (++nextId) + "_" + filename.replaceAll("[^A-Za-z0-9._-]", "_");
                files.put(stored, content.getBytes(StandardCharsets.ISO_8859_1));
            } else if (name != null) {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return stored;
    }

    private static String attribute(String head, String name) {
        int at = head.indexOf(" " + name + "=\"");
        if (at < 0) at = head.indexOf(";" + name + "=\"");
        if (at < 0) return null;
        int start = at + name.length() + 3;
        return head.substring(start, head.indexOf('"', start));
    }

    private static Map<String, String> form(String raw) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static long parseLong(String text, long fallback) {
        try {
            return Long.parseLong(text);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws Exception {
        ex.getResponseHeaders().set("Content-Type", status == 200 && data.length > 0 && data[0] == '{'
                ? "application/json; charset=utf-8" : "application/octet-stream");
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
