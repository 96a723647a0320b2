// Stand-in for the incubation gateway, a game's server that can't be had here: a small working
// replacement speaking IncubationGatewayClient's protocol (JSON over HTTP under games/{gameId}/).
// It keeps its users and sessions in memory and prints one line for each request it accepts or
// refuses. Start it from a test or the example, or on its own: java ... IncubationGatewayStub PORT
package com.qualetra.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IncubationGatewayStub {

    private final HttpServer server;
    // platformUserId -> {gameId, password}
    private final Map<String, String[]> users = new ConcurrentHashMap<>();
    // sessionId -> platformUserId
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** The printed lines, "STATUS ACTION GAMEID BODY", in the order the requests came. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public IncubationGatewayStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/games/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new IncubationGatewayStub(Integer.parseInt(args[0]));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String gameId = path.length == 4 ? path[2] : null;
        String action = path.length == 4 ? path[3] : "";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 404;
        String answer = null;
        try {
            JsonElement json = JsonParser.parseString(body);
            switch (action) {
                case "register": {
                    String platformUserId = UUID.randomUUID().toString();
                    String password = UUID.randomUUID().toString();
                    users.put(platformUserId, new String[]{gameId, password});
                    answer = openSession(platformUserId, password);
                    status = 200;
                    break;
                }
                case "login": {
                    JsonObject user = json.getAsJsonObject().getAsJsonObject("user");
                    String platformUserId = user.get("platformUserId").getAsString();
                    String[] known = users.get(platformUserId);
                    if (known == null) {
                        status = 404;
                    } else if (!known[0].equals(gameId) || !known[1].equals(user.get("password").getAsString())) {
                        status = 401;
                    } else {
                        answer = openSession(platformUserId, known[1]);
                        status = 200;
                    }
                    break;
                }
                case "events":
                    status = 204;
                    for (JsonElement event : json.getAsJsonArray()) {
                        if (!sessions.containsKey(event.getAsJsonObject().get("sessionId").getAsString())) {
                            status = 401;
                        }
                    }
                    break;
                case "receipts":
                case "userAttributes":
                    status = users.containsKey(json.getAsJsonObject().get("platformUserId").getAsString()) ? 204 : 401;
                    break;
                default:
                    break;
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        String line = status + " " + action + " " + gameId + " " + body;
        System.out.println("gateway: " + line);
        received.add(line);
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private String openSession(String platformUserId, String password) {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, platformUserId);
        JsonObject user = new JsonObject();
        user.addProperty("platformUserId", platformUserId);
        user.addProperty("password", password);
        JsonObject credentials = new JsonObject();
        credentials.addProperty("sessionId", sessionId);
        credentials.add("user", user);
        return credentials.toString();
    }
}
