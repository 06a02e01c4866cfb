package com.tencent.rtmp;

/**
 * Stand-in for the Tencent LiteAV SDK's constants that RTCRoom uses.
 */
public class TXLiveConstants {
    public static final int PLAY_EVT_PLAY_BEGIN = 2004;
    public static final int PLAY_ERR_NET_DISCONNECT = -2301;
    public static final int PAUSE_FLAG_PAUSE_VIDEO = 1;
}
