package com.tencent.imsdk.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Tencent IM SDK (a sign-in and messaging service, whose native library a JVM can't
 * load). Login takes any userID with a non-empty userSig and refuses an empty one. Group messages go
 * through the room service stand-in (stubs/com/nortavex/stub/RoomService.java) at the address in the
 * system property "im.server", such as http://127.0.0.1:8080: joined, quit and sent over HTTP on one
 * thread, fetched every 100 ms while logged in, and handed to the listeners on the main thread, as
 * are all callbacks. Logout stops it.
 */
public class V2TIMManager {
    private static final String TAG = "V2TIMManager";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final V2TIMManager instance = new V2TIMManager();

    private final List<V2TIMSimpleMsgListener> listeners = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();
    private ScheduledExecutorService worker;
    private String server;
    private String userID;

    public static V2TIMManager getInstance() {
        return instance;
    }

    /**
     * Ignores every argument and returns true, where the real SDK initializes its engine here and
     * can return false.
     */
    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config) {
        return true;
    }

    public void addSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        listeners.add(listener);
    }

    public void removeSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        listeners.remove(listener);
    }

    public synchronized void login(String userID, String userSig, V2TIMCallback callback) {
        server = System.getProperty("im.server");
        // Any non-empty userSig is accepted, where the real SDK has the IM service verify it.
        if (userSig == null || userSig.isEmpty() || server == null) {
            reply(callback, 70001, server == null ? "im.server is not set" : "userSig is empty");
            return;
        }
        logout(null);
        this.userID = userID;
        worker = Executors.newSingleThreadScheduledExecutor();
        worker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
        reply(callback, 0, null);
    }

    // What was asked before still goes out
    public synchronized void logout(V2TIMCallback callback) {
        if (worker != null) {
            worker.shutdown();
            worker = null;
        }
        reply(callback, 0, null);
    }

    public void joinGroup(String groupID, String message, V2TIMCallback callback) {
        call("join", groupID, null, callback);
    }

    public void quitGroup(String groupID, V2TIMCallback callback) {
        call("quit", groupID, null, callback);
    }

    /**
     * priority is ignored and nothing is returned, where the real SDK returns the new message's
     * ID; onSuccess gets an empty V2TIMMessage.
     */
    public void sendGroupCustomMessage(byte[] customData, String groupID, int priority,
                                       final V2TIMValueCallback<V2TIMMessage> callback) {
        call("send", groupID, new String(customData, UTF_8), new V2TIMCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess(new V2TIMMessage());
            }

            @Override
            public void onError(int code, String desc) {
                callback.onError(code, desc);
            }
        });
    }

    private synchronized void call(final String name, String groupID, String data, final V2TIMCallback callback) {
        if (worker == null || groupID == null) {
            reply(callback, 6014, worker == null ? "not logged in" : "no group");
            return;
        }
        final Map<String, String> body = new HashMap<>();
        body.put("groupID", groupID);
        body.put("userID", userID);
        body.put("data", data);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    post(name, body);
                    reply(callback, 0, null);
                } catch (IOException e) {
                    reply(callback, 6017, e.toString());
                }
            }
        });
    }

    private void fetch() {
        try {
            Map<String, String> body = new HashMap<>();
            body.put("userID", userID);
            for (JsonElement element : post("fetch", body).getAsJsonArray("messages")) {
                final JsonObject message = element.getAsJsonObject();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (V2TIMSimpleMsgListener listener : listeners) {
                            listener.onRecvGroupCustomMessage(message.get("msgID").getAsString(),
                                    message.get("groupID").getAsString(),
                                    new V2TIMGroupMemberInfo(message.get("sender").getAsString()),
                                    message.get("data").getAsString().getBytes(UTF_8));
                        }
                    }
                });
            }
        } catch (IOException e) {
            Log.w(TAG, "fetch failed", e);
        }
    }

    private JsonObject post(String name, Object body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/im/" + name).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(gson.toJson(body).getBytes(UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), UTF_8)) {
            return gson.fromJson(in, JsonObject.class);
        }
    }

    private static void reply(final V2TIMCallback callback, final int code, final String desc) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    callback.onSuccess();
                } else {
                    callback.onError(code, desc);
                }
            }
        });
    }
}
