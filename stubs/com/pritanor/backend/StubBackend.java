/*
 * Runs an HTTP server on an OS-chosen loopback port and answers from in-memory state that tests
 * fill through the public methods. Everything is synchronized, so setup calls and request handling
 * never overlap. The inbox endpoint reads the identity from the first element of the posted array
 * and returns only that identity's items. The pushamp endpoint returns payloads stamped at or
 * after requestTime, split into immediate and scheduled. Posted events are appended in order, and
 * media is served by path. Any other request gets 404, and any parse or lookup failure gets 400
 * with the exception message.
 */
package com.pritanor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the SDK's backend, which can't be had here: a small HTTP server on loopback with
 * only the endpoints the SDK calls. It keeps inbox items per identity, PushAmp payloads with the
 * time they were added, media files by path and every event it is sent. Point the SDK at url()
 * through PreferenceStore's SMT_BASE_URL and SMT_BASE_URL_PUSHAMP.
 */
public final class StubBackend {
    private final HttpServer server;
    private final Map<String, JSONArray> inbox = new HashMap<>();
    private final List<Object[]> pushAmp = new ArrayList<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private boolean pushAmpEnabled = true;
    private int pushAmpInterval = 15;

    private StubBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubBackend start() throws IOException {
        return new StubBackend();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * An inbox item for this identity; type tells where it came from, e.g. "push".
     */
    public synchronized void addInboxItem(String identity, String trid, String type, String status,
                                          long publishedDate, JSONObject payload) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("trid", trid).put("type", type).put("status", status)
                .put("publishedDate", publishedDate).put("payload", payload);
        inbox.computeIfAbsent(identity, key -> new JSONArray()).put(item);
    }

    /**
     * A PushAmp payload, immediate or scheduled, stamped with the current time in seconds.
     */
    public synchronized void addPushAmp(JSONObject payload, boolean scheduled) {
        pushAmp.add(new Object[]{payload, scheduled, System.currentTimeMillis() / 1000});
    }

    public synchronized void setPushAmp(boolean enabled, int interval) {
        pushAmpEnabled = enabled;
        pushAmpInterval = interval;
    }

    /**
     * Served at url() + "media/" + path.
     */
    public synchronized void putMedia(String path, byte[] bytes) {
        media.put(path, bytes);
    }

    /**
     * Every event received so far, in order.
     */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = query(uri.getRawQuery());
        byte[] body = read(exchange.getRequestBody());
        try {
            if (path.equals("/app/v1/inbox") && exchange.getRequestMethod().equals("POST")) {
                String identity = new JSONArray(new String(body, StandardCharsets.UTF_8))
                        .getJSONObject(0).getString("identity");
                JSONArray items = inbox.getOrDefault(identity, new JSONArray());
                respond(exchange, 200, new JSONObject().put("messages", items).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/app/v1/pushamp") && exchange.getRequestMethod().equals("GET")) {
                long since = Long.parseLong(query.get("requestTime"));
                JSONArray now = new JSONArray();
                JSONArray later = new JSONArray();
                for (Object[] entry : pushAmp) {
                    if ((long) entry[2] >= since) {
                        ((boolean) entry[1] ? later : now).put(entry[0]);
                    }
                }
                JSONObject data = new JSONObject().put("enabled", pushAmpEnabled).put("interval", pushAmpInterval)
                        .put("notifications", now).put("scheduledNotifications", later);
                respond(exchange, 200, new JSONObject().put("pushAmp", data).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/app/v1/events") && exchange.getRequestMethod().equals("POST")) {
                JSONArray list = new JSONArray(new String(body, StandardCharsets.UTF_8));
                for (int i = 0; i < list.length(); i++) {
                    events.add(list.getJSONObject(i));
                }
                respond(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/") && media.containsKey(path.substring(7))) {
                respond(exchange, 200, media.get(path.substring(7)));
            } else {
                respond(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            respond(exchange, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
