/*
 * Plays teacher t1 against the room service at server for one roomID, which also names the IM
 * group. open makes t1 the room's first pusher and joins the group; then send posts room messages
 * as any userID and received drains t1's inbox. Every request goes through post, which turns
 * alternating keys and values into a JSON body via map.
 */
package com.nortavex.module.rtcroom;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The teacher (and other students), who are not part of this project, played against the room
 * service stand-in as the README's curl lines do.
 */
class Teacher {
    static final String ID = "t1";
    private final Gson gson = new Gson();
    private final String server;
    private final String roomID;

    Teacher(String server, String roomID) {
        this.server = server;
        this.roomID = roomID;
    }

    // The first pusher opens the class
    void open() throws Exception {
        addPusher(ID, "王老师", "teacher", "rtmp://127.0.0.1/live/" + ID);
        // Joining after add_pusher keeps that add's notifyPusherChange out of t1's inbox, since
        // the service only delivers to members present at send time.
        post("/im/join", "groupID", roomID, "userID", ID);
    }

    void addPusher(String userID, String userName, String userAvatar, String pushURL) throws Exception {
        post("/weapp/multi_room/add_pusher", "roomID", roomID, "userID", userID, "userName", userName,
                "userAvatar", userAvatar, "pushURL", pushURL);
    }

    void leave(String userID) throws Exception {
        post("/weapp/multi_room/delete_pusher", "roomID", roomID, "userID", userID);
    }

    List<String> pusherIDs() throws Exception {
        List<String> ids = new ArrayList<>();
        // A room that is gone answers code 1 with no pushers array, so this loop then throws
        // NullPointerException.
        for (JsonElement pusher : post("/weapp/multi_room/get_pushers", "roomID", roomID).getAsJsonArray("pushers")) {
            ids.add(pusher.getAsJsonObject().get("userID").getAsString());
        }
        return ids;
    }

    // A room message from userID, as RTCRoom sends them
    void send(String userID, String userAvatar, String cmd, int type, String to, String text) throws Exception {
        RTCRoom.MsgObject msg = new RTCRoom.MsgObject();
        msg.type = type;
        msg.to = to;
        msg.text = text;
        // msg goes in as a JSON string and the whole {cmd, data} object is serialized again, so
        // msg ends up as a string inside a string; userName is the teacher's whatever userID
        // sends.
        Map<String, Object> data = map("userName", "王老师", "userAvatar", userAvatar, "msg", gson.toJson(msg));
        post("/im/send", "groupID", roomID, "userID", userID, "data", gson.toJson(map("cmd", cmd, "data", data)));
    }

    // The room messages that reached the teacher: "cmd type to text" each
    List<String> received() throws Exception {
        List<String> messages = new ArrayList<>();
        for (JsonElement message : post("/im/fetch", "userID", ID).getAsJsonArray("messages")) {
            // The service stores data as a string, so it is parsed again; fetch empties the inbox,
            // so each message comes back once.
            JsonObject data = gson.fromJson(message.getAsJsonObject().get("data").getAsString(), JsonObject.class);
            // Notices without a data member, such as notifyPusherChange, are skipped.
            if (data.has("data")) {
                RTCRoom.MsgObject msg = gson.fromJson(data.getAsJsonObject("data").get("msg").getAsString(), RTCRoom.MsgObject.class);
                // For example, cmd c, type 1, no to and text hi give "c 1 null hi".
                messages.add(data.get("cmd").getAsString() + " " + msg.type + " " + msg.to + " " + msg.text);
            }
        }
        return messages;
    }

    private JsonObject post(String path, Object... keysAndValues) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(gson.toJson(map(keysAndValues)).getBytes("UTF-8"));
        }
        // An HTTP error status makes getInputStream throw IOException; the answer's code field is
        // not checked, so code 1 answers come back as ordinary objects.
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            return gson.fromJson(in, JsonObject.class);
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // An odd count throws ArrayIndexOutOfBoundsException and a non-String key
        // ClassCastException; a repeated key keeps its first position but takes the last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
