/*
 * A room client that ties three systems together. JSON POSTs to the room service handle rooms,
 * push URLs and the pusher list. IM group messages carry chat and hand-raise commands. One
 * TXLivePusher and one TXLivePlayer per remote user carry audio and video. The calls follow an
 * order: login sets self, enterRoom sets roomID and roomCreator, and only then can messages be
 * sent and exitRoom and logout be called. Blocking HTTP runs on the single worker thread through
 * work, and results come back through onMain.
 */
package com.nortavex.module.rtcroom;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nortavex.module.roomutil.commondef.LoginInfo;
import com.nortavex.module.roomutil.commondef.PusherInfo;
import com.nortavex.module.roomutil.commondef.RoomInfo;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The live-class room client. The room service (serverDomain, JSON POST to serverDomain + "/" + name)
 * keeps the rooms and their pushers; the IM SDK carries the room's messages in the group named by
 * the roomID; LiteAV pushes the student's camera and microphone and plays the others' streams.
 * Network work runs on one worker thread, and every callback comes on the main thread.
 */
public class RTCRoom {
    /**
     * Base of each callback; work routes failures here, with code -1 for anything but a
     * RoomException.
     */
    public interface ErrorCallback {
        void onError(int errCode, String errInfo);
    }

    public interface LoginCallback extends ErrorCallback {
        void onSuccess(String userId);
    }

    public interface GetRoomListCallback extends ErrorCallback {
        void onSuccess(ArrayList<RoomInfo> data);
    }

    public interface EnterRoomCallback extends ErrorCallback {
        void onSuccess();
    }

    public interface ExitRoomCallback extends ErrorCallback {
        void onSuccess();
    }

    public interface SendTextMessageCallback extends ErrorCallback {
        void onSuccess();
    }

    /**
     * Not an ErrorCallback: player events arrive only through these two methods.
     */
    public interface RemoteViewPlayCallback {
        void onPlayBegin();

        void onPlayError();
    }

    /**
     * What every room message carries: type 0 is a chat line (text); type 1 a request or command
     * (text: hands_up, hands_on, hands_off, camera_on, camera_off) for the userID in "to".
     */
    public static class MsgObject {
        /**
         * 0 for chat lines and 1 for commands, as the senders below set it.
         */
        public int type;
        /**
         * Null for chat lines; for commands it is roomCreator.
         */
        public String to;
        public String text;
    }

    // A room message as the IM group carries it: {"cmd": ..., "data": {"userName", "userAvatar", "msg"}}
    private static class RoomMessage {
        String cmd;
        /**
         * Preset so that sendRoomMessage can fill its fields directly.
         */
        MessageData data = new MessageData();
    }

    private static class MessageData {
        String userName;
        String userAvatar;
        String msg;
    }

    /**
     * Carries the room service's nonzero code, or -1 from enterRoom, so that work can pass it on
     * to onError.
     */
    private static class RoomException extends Exception {
        final int code;

        RoomException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Like Runnable but allowed to throw, so work can turn any failure into onError.
     */
    private interface Job {
        void run() throws Exception;
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * The cmd values of the IM payload: chat lines, then requests and commands, then the notice
     * that the pusher list changed.
     */
    private static final String CMD_TEXT = "CustomTextMsg";
    private static final String CMD_CUSTOM = "CustomCmdMsg";
    private static final String CMD_PUSHER_CHANGE = "notifyPusherChange";
    /**
     * Gson needs the full generic type to build an ArrayList of RoomInfo rather than a list of raw
     * maps.
     */
    private static final Type ROOM_LIST = new TypeToken<ArrayList<RoomInfo>>() {
    }.getType();
    private static final Type PUSHER_LIST = new TypeToken<ArrayList<PusherInfo>>() {
    }.getType();

    private final Context context;
    private String serverDomain;
    private IRTCRoomListener listener;
    /**
     * Delivers the worker's results on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so room-service requests run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Gson gson = new Gson();
    private final TXLivePusher pusher;
    /**
     * One config is reused and re-applied whole by each setter, so earlier settings persist.
     */
    private final TXLivePushConfig pushConfig = new TXLivePushConfig();
    /**
     * Keyed by userID; there is at most one player per user, because addRemoteView first removes
     * any existing one.
     */
    private final Map<String, TXLivePlayer> players = new HashMap<>();
    // The others in the room, by userID
    private Map<String, PusherInfo> pushers = new LinkedHashMap<>();
    /**
     * Must be set by login before enterRoom, exitRoom or any message, since those read its userID,
     * userName and userAvatar.
     */
    private LoginInfo self;
    /**
     * The current room, or null outside one; getPushers compares against it to drop answers for a
     * room already left.
     */
    private String roomID;
    /**
     * Filled by enterRoom from the first matching room; the teacher commands are addressed to it.
     */
    private String roomCreator;
    /**
     * Remembered so that a push started later by enterRoom begins paused when video is off.
     */
    private boolean videoPush = true;

    private final V2TIMSimpleMsgListener msgListener = new V2TIMSimpleMsgListener() {
        @Override
        public void onRecvGroupCustomMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, byte[] customData) {
            // Messages of other groups are ignored; after exitRoom roomID is null, so no group
            // matches.
            if (groupID.equals(roomID)) {
                // The payload is UTF-8 JSON, the same encoding sendRoomMessage uses.
                onRoomMessage(sender.getUserID(), new String(customData, UTF_8));
            }
        }
    };

    public RTCRoom(Context context, String serverDomain) {
        this.context = context;
        this.serverDomain = serverDomain;
        pusher = new TXLivePusher(context);
    }

    public String getServerDomain() {
        return serverDomain;
    }

    public void setRTCRoomListener(IRTCRoomListener listener) {
        this.listener = listener;
    }

    public void login(LoginInfo loginInfo, LoginCallback callback) {
        login(getServerDomain(), loginInfo, callback);
    }

    /**
     * Logs in to the room service at serverDomain, then to IM.
     */
    public void login(String serverDomain, final LoginInfo loginInfo, final LoginCallback callback) {
        // Replaces the domain for every later post.
        this.serverDomain = serverDomain;
        self = loginInfo;
        work(callback, new Job() {
            @Override
            public void run() throws Exception {
                // The userID from the room service's answer, not loginInfo.userID, is used for the
                // IM login and passed to onSuccess.
                final String userID = post("login", loginInfo).get("userID").getAsString();
                V2TIMManager im = V2TIMManager.getInstance();
                im.initSDK(context, loginInfo.sdkAppID, new V2TIMSDKConfig());
                im.login(userID, loginInfo.userSig, new V2TIMCallback() {
                    @Override
                    public void onSuccess() {
                        // The message listener is added only once IM login succeeds, so room
                        // messages arrive only after that.
                        V2TIMManager.getInstance().addSimpleMsgListener(msgListener);
                        callback.onSuccess(userID);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        callback.onError(code, desc);
                    }
                });
            }
        });
    }

    /**
     * Shutting down the worker makes every later work call return at once; jobs already queued
     * still run.
     */
    public void logout() {
        V2TIMManager.getInstance().removeSimpleMsgListener(msgListener);
        V2TIMManager.getInstance().logout(null);
        worker.shutdown();
    }

    /**
     * The rooms with that id: none while the class hasn't started.
     */
    public void getRoomInfo(final String roomID, final GetRoomListCallback callback) {
        work(callback, new Job() {
            @Override
            public void run() throws Exception {
                // An empty list means the class hasn't started yet, and it is reported as success,
                // not as an error.
                final ArrayList<RoomInfo> rooms = getRooms(roomID);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(rooms);
                    }
                });
            }
        });
    }

    public void startLocalPreview(TXCloudVideoView videoView) {
        pusher.startCameraPreview(videoView);
    }

    public void stopLocalPreview() {
        pusher.stopCameraPreview(true);
    }

    // Pushed in place of the camera while video push is off
    public void setPauseImage(Bitmap bitmap) {
        // The pause flag chooses what pausePusher pauses (the video), and this image is pushed in
        // its place.
        pushConfig.setPauseImg(bitmap);
        pushConfig.setPauseFlag(TXLiveConstants.PAUSE_FLAG_PAUSE_VIDEO);
        pusher.setConfig(pushConfig);
    }

    public void setBitrateRange(int minBitrate, int maxBitrate) {
        pushConfig.setMinVideoBitrate(minBitrate);
        pushConfig.setMaxVideoBitrate(maxBitrate);
        pusher.setConfig(pushConfig);
    }

    public void setHDAudio(boolean enable) {
        // 48000 Hz when enabled, 16000 Hz otherwise.
        pushConfig.setAudioSampleRate(enable ? 48000 : 16000);
        pusher.setConfig(pushConfig);
    }

    public void setMute(boolean mute) {
        pusher.setMute(mute);
    }

    /**
     * Off: the pause image goes out in place of the camera.
     */
    public void setVideoPush(boolean enable) {
        videoPush = enable;
        // When not pushing yet, only the flag is stored, and enterRoom applies it once the push
        // starts.
        if (pusher.isPushing()) {
            if (enable) {
                pusher.resumePusher();
            } else {
                pusher.pausePusher();
            }
        }
    }

    /**
     * Starts pushing, registers as a pusher of the room, joins its IM group and reports the others
     * already there with onGetPusherList.
     */
    public void enterRoom(final String roomID, final EnterRoomCallback callback) {
        // Set before the request, so that incoming messages and getPushers already see this room.
        this.roomID = roomID;
        work(callback, new Job() {
            @Override
            public void run() throws Exception {
                ArrayList<RoomInfo> rooms = getRooms(roomID);
                // A room that doesn't exist yet is an error with code -1, which work passes to
                // onError.
                if (rooms.isEmpty()) {
                    throw new RoomException(-1, "no room " + roomID);
                }
                // The first match is taken as the room.
                roomCreator = rooms.get(0).roomCreator;
                final String pushURL = post("get_push_url", map("roomID", roomID, "userID", self.userID))
                        .get("pushURL").getAsString();
                // The pusher starts on the main thread, while the registration below goes on
                // without waiting for it.
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        pusher.startPusher(pushURL);
                        if (!videoPush) {
                            pusher.pausePusher();
                        }
                    }
                });
                // Registers this user's stream, so the others find it through get_pushers.
                post("add_pusher", map("roomID", roomID, "userID", self.userID, "userName", self.userName,
                        "userAvatar", self.userAvatar, "pushURL", pushURL));
                // The group id is the roomID; only after joining does getPushers report the others
                // and finish enterRoom.
                V2TIMManager.getInstance().joinGroup(roomID, "", new V2TIMCallback() {
                    @Override
                    public void onSuccess() {
                        // Passing the callback makes getPushers report the full list and call
                        // onSuccess, or send any failure to onError.
                        getPushers(callback);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        callback.onError(code, desc);
                    }
                });
            }
        });
    }

    /**
     * Stops playing and pushing, leaves the IM group and the room service's pushers.
     */
    public void exitRoom(final ExitRoomCallback callback) {
        // Copied and then cleared at once, so incoming messages and pending getPushers answers for
        // this room are dropped from now on.
        final String roomID = this.roomID;
        this.roomID = null;
        // Local teardown runs right away on the caller's thread; only the delete_pusher request
        // goes to the worker.
        for (TXLivePlayer player : players.values()) {
            player.stopPlay(true);
        }
        players.clear();
        // Emptied so that a later enterRoom starts with no known pushers.
        pushers = new LinkedHashMap<>();
        pusher.stopPusher();
        V2TIMManager.getInstance().quitGroup(roomID, null);
        work(callback, new Job() {
            @Override
            public void run() throws Exception {
                post("delete_pusher", map("roomID", roomID, "userID", self.userID));
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        // callback may be null; a failure then goes to the listener through work.
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
            }
        });
    }

    /**
     * Plays the pusher's stream in the view: onPlayBegin, or onPlayError when it fails.
     */
    public void addRemoteView(TXCloudVideoView videoView, PusherInfo pusherInfo, final RemoteViewPlayCallback callback) {
        // Replaces any earlier player for this user, stopping it first.
        deleteRemoteView(pusherInfo);
        TXLivePlayer player = new TXLivePlayer(context);
        videoView.setVisibility(View.VISIBLE);
        player.setPlayerView(videoView);
        player.setPlayListener(new ITXLivePlayListener() {
            @Override
            public void onPlayEvent(int event, Bundle param) {
                if (event == TXLiveConstants.PLAY_EVT_PLAY_BEGIN) {
                    callback.onPlayBegin();
                } else if (event < 0) {
                    callback.onPlayError();
                }
            }

            @Override
            public void onNetStatus(Bundle status) {
            }
        });
        // Stored before startPlay, so deleteRemoteView and exitRoom can stop it.
        players.put(pusherInfo.userID, player);
        // Plays the accelerateURL in the matching accelerated RTMP mode.
        player.startPlay(pusherInfo.accelerateURL, TXLivePlayer.PLAY_TYPE_LIVE_RTMP_ACC);
    }

    public void deleteRemoteView(PusherInfo pusherInfo) {
        // A user without a player is left as it is.
        TXLivePlayer player = players.remove(pusherInfo.userID);
        if (player != null) {
            player.stopPlay(true);
        }
    }

    public void sendRoomTextMsg(String text, SendTextMessageCallback callback) {
        // Chat goes out as type 0 with no recipient.
        sendRoomMessage(CMD_TEXT, 0, null, text, callback);
    }

    public void handsUp(SendTextMessageCallback callback) {
        // Commands go to roomCreator as type 1.
        sendRoomMessage(CMD_CUSTOM, 1, roomCreator, "hands_up", callback);
    }

    public void handsOFF(SendTextMessageCallback callback) {
        sendRoomMessage(CMD_CUSTOM, 1, roomCreator, "hands_off", callback);
    }

    public void cameraOn(SendTextMessageCallback callback) {
        sendRoomMessage(CMD_CUSTOM, 1, roomCreator, "camera_on", callback);
    }

    public void cameraOff(SendTextMessageCallback callback) {
        sendRoomMessage(CMD_CUSTOM, 1, roomCreator, "camera_off", callback);
    }

    private void sendRoomMessage(String cmd, int type, String to, String text, final SendTextMessageCallback callback) {
        MsgObject msgObject = new MsgObject();
        msgObject.type = type;
        msgObject.to = to;
        msgObject.text = text;
        RoomMessage message = new RoomMessage();
        message.cmd = cmd;
        message.data.userName = self.userName;
        message.data.userAvatar = self.userAvatar;
        // The MsgObject is JSON nested as a string inside the outer JSON, and listeners receive
        // that string as msg; Gson omits null fields, so a chat line "hi" becomes
        // {"type":0,"text":"hi"}.
        message.data.msg = gson.toJson(msgObject);
        // Sent to the group named by roomID; the callback comes from the IM SDK and is not posted
        // through onMain.
        V2TIMManager.getInstance().sendGroupCustomMessage(gson.toJson(message).getBytes(UTF_8),
                roomID, V2TIMMessage.V2TIM_PRIORITY_NORMAL, new V2TIMValueCallback<V2TIMMessage>() {
                    @Override
                    public void onSuccess(V2TIMMessage v2TIMMessage) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(int code, String desc) {
                        callback.onError(code, desc);
                    }
                });
    }

    private void onRoomMessage(String userID, String data) {
        RoomMessage message;
        try {
            // Malformed JSON throws a JsonSyntaxException, which is a RuntimeException, and is
            // treated like a missing cmd.
            message = gson.fromJson(data, RoomMessage.class);
        } catch (RuntimeException e) {
            message = null;
        }
        if (message == null || message.cmd == null) {
            if (listener != null) {
                listener.onDebugLog("[RTCRoom] not a room message: " + data);
            }
        } else if (CMD_PUSHER_CHANGE.equals(message.cmd)) {
            // A change notice carries no chat data; refetching without a callback makes getPushers
            // report who joined and who quit.
            getPushers(null);
        } else if (listener != null && message.data != null) {
            MessageData body = message.data;
            if (CMD_TEXT.equals(message.cmd)) {
                listener.onRecvRoomTextMsg(roomID, userID, body.userName, body.userAvatar, body.msg);
            } else {
                listener.onRecvRoomCustomMsg(roomID, userID, body.userName, body.userAvatar, message.cmd, body.msg);
            }
        }
    }

    /**
     * Asks the room service for the room's pushers. With an enterRoom callback, reports them all
     * with onGetPusherList; else the difference, with onPusherJoin and onPusherQuit, or
     * onRoomClosed when the room is gone.
     */
    private void getPushers(final EnterRoomCallback callback) {
        // Captured so that the answer is checked against the room that is current when it arrives.
        final String roomID = this.roomID;
        work(callback, new Job() {
            @Override
            public void run() throws Exception {
                final List<PusherInfo> list;
                try {
                    list = gson.fromJson(post("get_pushers", map("roomID", roomID)).get("pushers"), PUSHER_LIST);
                } catch (RoomException e) {
                    // During enterRoom the failure goes through work to onError; otherwise a
                    // RoomException from get_pushers is taken as the room being gone, while other
                    // exceptions still reach work.
                    if (callback != null) {
                        throw e;
                    }
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            // Reported only if the user is still in that room.
                            if (listener != null && roomID.equals(RTCRoom.this.roomID)) {
                                listener.onRoomClosed(roomID);
                            }
                        }
                    });
                    return;
                }
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        // Dropped if the user left or switched rooms in the meantime.
                        if (!roomID.equals(RTCRoom.this.roomID)) {
                            return;
                        }
                        Map<String, PusherInfo> now = new LinkedHashMap<>();
                        for (PusherInfo pusherInfo : list) {
                            // The user's own entry is left out, so pushers holds only the others.
                            if (!pusherInfo.userID.equals(self.userID)) {
                                now.put(pusherInfo.userID, pusherInfo);
                            }
                        }
                        Map<String, PusherInfo> before = pushers;
                        pushers = now;
                        if (callback != null) {
                            if (listener != null) {
                                listener.onGetPusherList(new ArrayList<>(now.values()));
                            }
                            callback.onSuccess();
                            return;
                        }
                        // Compared by userID: with before {a, b} and now {b, c}, c is reported as
                        // joined and then a as quit; b is not reported, even if its details
                        // changed.
                        for (PusherInfo pusherInfo : now.values()) {
                            if (!before.containsKey(pusherInfo.userID) && listener != null) {
                                listener.onPusherJoin(pusherInfo);
                            }
                        }
                        for (PusherInfo pusherInfo : before.values()) {
                            if (!now.containsKey(pusherInfo.userID) && listener != null) {
                                listener.onPusherQuit(pusherInfo);
                            }
                        }
                    }
                });
            }
        });
    }

    private ArrayList<RoomInfo> getRooms(String roomID) throws Exception {
        return gson.fromJson(post("get_room_info", map("roomID", roomID)).get("rooms"), ROOM_LIST);
    }

    /**
     * Keys and values alternate, so the count must be even; the LinkedHashMap keeps the JSON
     * fields in the given order.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * One request to the room service; an answer whose code isn't 0 throws RoomException.
     */
    private JsonObject post(String name, Object body) throws Exception {
        // For login, the URL is serverDomain followed by /login.
        HttpURLConnection connection = (HttpURLConnection) new URL(serverDomain + "/" + name).openConnection();
        // 10 s each to connect and to read; a timeout surfaces as an exception that work reports
        // with code -1.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Asking for output makes HttpURLConnection send a POST with a body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(gson.toJson(body).getBytes(UTF_8));
        }
        JsonObject answer;
        // An HTTP error status throws here, before the code field is read.
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), UTF_8)) {
            answer = gson.fromJson(in, JsonObject.class);
        }
        // The answer needs a numeric code field; 0 means success, and any other value throws with
        // the service's message.
        int code = answer.get("code").getAsInt();
        if (code != 0) {
            throw new RoomException(code, name + ": " + answer.get("message").getAsString());
        }
        return answer;
    }

    private void onMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Runs the job on the worker thread; a failure goes to the callback's onError, or to the
     * listener's when there is no callback, on the main thread. After logout nothing runs.
     */
    private void work(final ErrorCallback callback, final Job job) {
        // After logout the job is dropped, and neither callback nor listener is told.
        if (worker.isShutdown()) {
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Stays -1 unless the failure is a RoomException carrying its own code.
                int code = -1;
                String message;
                try {
                    job.run();
                    // Success ends here; the job reports its own result, usually through onMain.
                    return;
                } catch (RoomException e) {
                    code = e.code;
                    message = e.getMessage();
                } catch (Exception e) {
                    // Any other exception, such as an IOException, is reported through its
                    // toString.
                    message = String.valueOf(e);
                }
                final int errCode = code;
                final String errInfo = message;
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        // The callback comes first; the listener hears only failures of jobs
                        // without a callback, such as getPushers after a change notice or exitRoom
                        // called with null.
                        if (callback != null) {
                            callback.onError(errCode, errInfo);
                        } else if (listener != null) {
                            listener.onError(errCode, errInfo);
                        }
                    }
                });
            }
        });
    }
}
