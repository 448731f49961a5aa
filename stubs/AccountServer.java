// Stand-in for the VPN service's account API: login and heartbeat on 127.0.0.1, answered from an
// accounts file read on every request.
package com.gardarix.vpn.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AccountServer {
    public final AtomicInteger heartbeats = new AtomicInteger();
    private final Map<String, String> accountsByToken = new ConcurrentHashMap<>();
    public final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    public AccountServer(Path accounts) throws IOException {
        server.createContext("/api/client/", exchange -> handle(exchange, accounts));
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    private void handle(HttpExchange exchange, Path accounts) throws IOException {
        int status = 200;
        String reply;
        try {
            boolean login = exchange.getRequestURI().getPath().equals("/api/client/login");
            if (!login) heartbeats.incrementAndGet();
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String name = login ? request.optString("account") : accountsByToken.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""));
            JSONObject account = name == null ? null : new JSONObject(Files.readString(accounts)).optJSONObject(name);
            JSONObject answer = new JSONObject();
            if (account == null || login && !account.optString("password").equals(request.optString("password"))) {
                status = 401;
                answer.put("message", login ? "账号或密码错误" : "登录已失效");
            } else if (account.optBoolean("disabled") || Instant.parse(account.getString("expiresAt")).isBefore(Instant.now())) {
                status = 403;
                answer.put("message", "账号已停用或已到期");
            } else if (login) {
                String token = UUID.randomUUID().toString();
                accountsByToken.put(token, name);
                answer.put("token", token).put("expiresAt", account.getString("expiresAt")).put("config", account.getString("config"));
            } else {
                answer.put("expiresAt", account.getString("expiresAt"));
            }
            reply = answer.toString();
        } catch (Exception e) {
            status = 500;
            reply = e.toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }
}
