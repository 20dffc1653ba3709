/*
 * Stand-in for the game's API server (not available): a small HTTP server on the JDK's own,
 * started with the users it knows, answering the endpoints that com.lanravo.api.ApiClient calls.
 * Start: java ... com.lanravo.server.ApiServer PORT USER:PASSWORD... [--deferred MATCH_ID:MATCH_CODE]
 */
package com.lanravo.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves JSON over HTTP on the loopback address: main takes a port, USER:PASSWORD pairs and an
 * optional --deferred id:code, registering them before start. A password-grant POST to
 * /oauth/token returns a random bearer token tied to the username. Any other request without a
 * known token gets 401. With one, it returns the user's id, which counts from 1 in order of first
 * addUser; it can also record a check-in in checkIns, list settings in insertion order, or return
 * the held tournament, with {} when none. Anything else gets 404.
 */
public class ApiServer {

    private final Gson mGson = new Gson();
    private final HttpServer mServer;
    private final Map<String, String> mPasswords = new ConcurrentHashMap<>();
    private final Map<String, Long> mIds = new ConcurrentHashMap<>();
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    private final Map<String, String> mSettings = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The user ids that checked in, in order. */
    public final List<Long> checkIns = Collections.synchronizedList(new ArrayList<>());
    private volatile Map<String, String> mDeferredTournament;

    public ApiServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public void addUser(String username, String password) {
        mPasswords.put(username, password);
        mIds.putIfAbsent(username, (long) mIds.size() + 1);
    }

    public void putSetting(String name, String value) {
        mSettings.put(name, value);
    }

    /** The friend tournament held for this device; null holds none. */
    public void holdDeferredTournament(String matchId, String matchCode) {
        mDeferredTournament = matchId == null ? null : Map.of("match_id", matchId, "match_code", matchCode);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("POST") && path.equals("/oauth/token")) {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String username = form.get("username");
            if (!"password".equals(form.get("grant_type")) || username == null
                    || !mPasswords.containsKey(username) || !mPasswords.get(username).equals(form.get("password"))) {
                send(exchange, 400, Map.of("error", "invalid_grant"));
                return;
            }
            String token = UUID.randomUUID().toString();
            mTokens.put(token, username);
            send(exchange, 200, Map.of("access_token", token, "token_type", "bearer"));
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String username = auth == null ? null : mTokens.get(auth.replaceFirst("^Bearer ", ""));
        if (username == null) {
            send(exchange, 401, Map.of("error", "unauthorized"));
        } else if (method.equals("GET") && path.equals("/user")) {
            send(exchange, 200, Map.of("id", mIds.get(username), "username", username));
        } else if (method.equals("POST") && path.equals("/users/" + mIds.get(username) + "/checkin")) {
            checkIns.add(mIds.get(username));
            send(exchange, 200, Map.of());
        } else if (method.equals("GET") && path.equals("/settings")) {
            List<Map<String, String>> settings = new ArrayList<>();
            synchronized (mSettings) {
                mSettings.forEach((name, value) -> settings.add(Map.of("name", name, "value", value)));
            }
            send(exchange, 200, settings);
        } else if (method.equals("GET") && path.equals("/user/deferred-friend-tournament")) {
            Map<String, String> tournament = mDeferredTournament;
            send(exchange, 200, tournament == null ? Map.of() : tournament);
        } else {
            send(exchange, 404, Map.of("error", "not found"));
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = mGson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split(":", 2);
            if (args[i].equals("--deferred")) {
                pair = args[++i].split(":", 2);
                server.holdDeferredTournament(pair[0], pair[1]);
            } else {
                server.addUser(pair[0], pair[1]);
            }
        }
        server.start();
        System.out.println("API stand-in listening on 127.0.0.1:" + args[0]);
    }
}
