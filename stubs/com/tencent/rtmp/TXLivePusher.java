package com.tencent.rtmp;

import android.content.Context;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Stand-in for the Tencent LiteAV SDK's pusher (a camera, a microphone and an encoder, which a JVM
 * doesn't have): it keeps the state it is given, and sends nothing.
 */
public class TXLivePusher {
    TXLivePushConfig config;
    TXCloudVideoView previewView;
    String pushURL;
    boolean muted;
    // While paused, the config's pause image goes out in place of the camera
    boolean paused;

    public TXLivePusher(Context context) {
    }

    public void setConfig(TXLivePushConfig config) {
        this.config = config;
    }

    public void startCameraPreview(TXCloudVideoView view) {
        previewView = view;
    }

    public void stopCameraPreview(boolean isNeedClearLastImg) {
        previewView = null;
    }

    public int startPusher(String url) {
        if (url == null || url.isEmpty()) {
            return -1;
        }
        pushURL = url;
        paused = false;
        return 0;
    }

    public void stopPusher() {
        pushURL = null;
    }

    public boolean isPushing() {
        return pushURL != null;
    }

    public void pausePusher() {
        paused = true;
    }

    public void resumePusher() {
        paused = false;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }
}
