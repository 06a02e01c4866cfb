package com.tencent.rtmp;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Stand-in for the Tencent LiteAV SDK's player (a network stream decoder and renderer, which a JVM
 * doesn't have): it keeps its view and URL, and tells its listener, on the main thread,
 * PLAY_EVT_PLAY_BEGIN when it starts on a URL with a scheme and a host, PLAY_ERR_NET_DISCONNECT
 * on an empty or malformed one.
 */
public class TXLivePlayer {
    public static final int PLAY_TYPE_LIVE_RTMP_ACC = 5;

    TXCloudVideoView playerView;
    ITXLivePlayListener listener;
    String playURL;

    public TXLivePlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
        playerView = view;
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        this.listener = listener;
    }

    public int startPlay(String url, int playType) {
        Uri uri = Uri.parse(url == null ? "" : url);
        final boolean valid = uri.getScheme() != null && uri.getHost() != null;
        if (valid) {
            playURL = url;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPlayEvent(valid ? TXLiveConstants.PLAY_EVT_PLAY_BEGIN
                            : TXLiveConstants.PLAY_ERR_NET_DISCONNECT, null);
                }
            }
        });
        return valid ? 0 : -2;
    }

    public int stopPlay(boolean isNeedClearLastImg) {
        playURL = null;
        listener = null;
        return 0;
    }
}
