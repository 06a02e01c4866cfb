package com.nortavex.module.rtcroom;

import com.nortavex.module.roomutil.commondef.PusherInfo;

import java.util.List;

/**
 * What RTCRoom tells its screen, always on the main thread.
 */
public interface IRTCRoomListener {
    // The others already in the room when it was entered
    void onGetPusherList(List<PusherInfo> pusherInfoList);

    void onPusherJoin(PusherInfo pusher);

    void onPusherQuit(PusherInfo pusher);

    // The room is gone: its creator, the teacher, left
    void onRoomClosed(String roomId);

    void onDebugLog(String line);

    void onError(int errorCode, String errorMessage);

    // A chat line; msg is an RTCRoom.MsgObject as JSON
    void onRecvRoomTextMsg(String roomid, String userid, String userName, String userAvatar, String msg);

    // A request or command; message is an RTCRoom.MsgObject as JSON
    void onRecvRoomCustomMsg(String roomID, String userID, String userName, String userAvatar, String cmd, String message);
}
