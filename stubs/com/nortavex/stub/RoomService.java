package com.nortavex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app maker's room service and for the IM SDK's group messaging: a small HTTP
 * server on 127.0.0.1 that keeps rooms, pushers and messages in memory. Every request is a JSON
 * POST, every answer has code (0 for success) and message.
 * <p>
 * /weapp/multi_room/ (RTCRoom's serverDomain): login, get_room_info, get_push_url, add_pusher (the
 * first pusher of a new roomID opens that room as its roomCreator), get_pushers (code 1 when the
 * room is gone), delete_pusher (the roomCreator leaving closes the room). After add_pusher and
 * delete_pusher the room's IM group gets {"cmd":"notifyPusherChange"}.
 * <p>
 * /im/ (the V2TIMManager stand-in, or a teacher with curl): join and quit {groupID, userID}; send
 * {groupID, userID, data} to the group's other members, data a string or a JSON object; fetch
 * {userID} takes that user's messages {msgID, groupID, sender, data}.
 */
public class RoomService implements HttpHandler {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final HttpServer server;
    private final Gson gson = new Gson();
    // roomID -> {roomID, roomInfo, roomCreator}
    private final Map<String, JsonObject> rooms = new HashMap<>();
    // roomID -> userID -> {userID, userName, userAvatar, accelerateURL}
    private final Map<String, Map<String, JsonObject>> pushers = new HashMap<>();
    private final Map<String, Set<String>> groups = new HashMap<>();
    private final Map<String, JsonArray> inboxes = new HashMap<>();
    private int messageCount;

    private RoomService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * Starts the service on that port of 127.0.0.1, or on a free one for port 0.
     */
    public static RoomService start(int port) throws IOException {
        return new RoomService(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject request;
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), UTF_8)) {
            request = gson.fromJson(in, JsonObject.class);
        } catch (RuntimeException e) {
            request = null;
        }
        JsonObject answer;
        synchronized (this) {
            answer = request == null ? answer(1, "not JSON")
                    : answer(exchange.getRequestURI().getPath(), request, exchange.getRequestHeaders().getFirst("Host"));
        }
        byte[] body = gson.toJson(answer).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String path, JsonObject request, String host) {
        String roomID = text(request, "roomID");
        String userID = text(request, "userID");
        JsonObject room = roomID == null ? null : rooms.get(roomID);
        JsonObject answer = answer(0, "ok");
        switch (path) {
            case "/weapp/multi_room/login":
                answer.addProperty("userID", userID);
                return answer;
            case "/weapp/multi_room/get_room_info":
                JsonArray found = new JsonArray();
                if (room != null) {
                    found.add(room);
                }
                answer.add("rooms", found);
                return answer;
            case "/weapp/multi_room/get_push_url":
                answer.addProperty("pushURL", "rtmp://" + host + "/live/" + roomID + "_" + userID);
                return answer;
            case "/weapp/multi_room/add_pusher":
                if (room == null) {
                    room = new JsonObject();
                    room.addProperty("roomID", roomID);
                    room.addProperty("roomInfo", text(request, "roomInfo"));
                    room.addProperty("roomCreator", userID);
                    rooms.put(roomID, room);
                    pushers.put(roomID, new LinkedHashMap<String, JsonObject>());
                }
                JsonObject pusher = new JsonObject();
                pusher.addProperty("userID", userID);
                pusher.addProperty("userName", text(request, "userName"));
                pusher.addProperty("userAvatar", text(request, "userAvatar"));
                pusher.addProperty("accelerateURL", text(request, "pushURL"));
                pushers.get(roomID).put(userID, pusher);
                notifyPusherChange(roomID);
                return answer;
            case "/weapp/multi_room/get_pushers":
                if (room == null) {
                    return answer(1, "no room " + roomID);
                }
                answer.add("pushers", gson.toJsonTree(pushers.get(roomID).values()));
                return answer;
            case "/weapp/multi_room/delete_pusher":
                if (room == null || pushers.get(roomID).remove(userID) == null) {
                    return answer(1, "no pusher " + userID + " in room " + roomID);
                }
                if (userID.equals(text(room, "roomCreator"))) {
                    rooms.remove(roomID);
                    pushers.remove(roomID);
                }
                notifyPusherChange(roomID);
                return answer;
            case "/im/join":
                group(text(request, "groupID")).add(userID);
                return answer;
            case "/im/quit":
                group(text(request, "groupID")).remove(userID);
                return answer;
            case "/im/send":
                JsonElement data = request.get("data");
                send(text(request, "groupID"), userID, data.isJsonPrimitive() ? data.getAsString() : data.toString());
                return answer;
            case "/im/fetch":
                answer.add("messages", inbox(userID));
                inboxes.remove(userID);
                return answer;
            default:
                return answer(1, "unknown request " + path);
        }
    }

    private void notifyPusherChange(String roomID) {
        send(roomID, "@TIM#SYSTEM", "{\"cmd\":\"notifyPusherChange\"}");
    }

    private void send(String groupID, String sender, String data) {
        JsonObject message = new JsonObject();
        message.addProperty("msgID", String.valueOf(++messageCount));
        message.addProperty("groupID", groupID);
        message.addProperty("sender", sender);
        message.addProperty("data", data);
        for (String member : group(groupID)) {
            if (!member.equals(sender)) {
                inbox(member).add(message);
            }
        }
    }

    private Set<String> group(String groupID) {
        if (!groups.containsKey(groupID)) {
            groups.put(groupID, new LinkedHashSet<String>());
        }
        return groups.get(groupID);
    }

    private JsonArray inbox(String userID) {
        if (!inboxes.containsKey(userID)) {
            inboxes.put(userID, new JsonArray());
        }
        return inboxes.get(userID);
    }

    private static JsonObject answer(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
