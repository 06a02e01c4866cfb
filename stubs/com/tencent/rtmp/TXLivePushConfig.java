/*
 * Setters only store values; in the real SDK they shape the pusher's encoding.
 */
package com.tencent.rtmp;

import android.graphics.Bitmap;

/**
 * Stand-in for the Tencent LiteAV SDK's push settings: it keeps what it is given.
 */
public class TXLivePushConfig {
    Bitmap pauseImg;
    int pauseFlag;
    int minVideoBitrate;
    int maxVideoBitrate;
    int audioSampleRate = 48000;

    public void setPauseImg(Bitmap pauseImg) {
        this.pauseImg = pauseImg;
    }

    public void setPauseFlag(int pauseFlag) {
        this.pauseFlag = pauseFlag;
    }

    public void setMinVideoBitrate(int minVideoBitrate) {
        this.minVideoBitrate = minVideoBitrate;
    }

    public void setMaxVideoBitrate(int maxVideoBitrate) {
        this.maxVideoBitrate = maxVideoBitrate;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }
}
