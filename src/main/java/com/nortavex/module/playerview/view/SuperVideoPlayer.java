/*
 * Wraps a MediaPlayer that draws into the inflated SurfaceView, and forwards the three bar buttons
 * and the end of playback to one VideoPlayCallbackImpl. The surface and the player can come in
 * either order. The surface callback stores the holder and hands it to any existing player.
 * loadAndPlay gives a new player whatever holder is stored, which is null until the surface
 * exists. loadAndPlay first releases the previous player through onDestroy, so at most one
 * MediaPlayer is held at a time.
 */
package com.nortavex.module.playerview.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.nortavex.R;

import java.io.IOException;

/**
 * A video player view: Android's MediaPlayer draws into a SurfaceView, under a bar of three
 * buttons (back, switch page type, close). Each button, and the end of playback, reach the
 * VideoPlayCallbackImpl.
 */
public class SuperVideoPlayer extends FrameLayout implements View.OnClickListener {
    private static final String TAG = SuperVideoPlayer.class.getSimpleName();

    public interface VideoPlayCallbackImpl {
        void onCloseVideo();

        void onSwitchPageType();

        void onPlayFinish();

        void onBack();
    }

    /**
     * Null until setVideoPlayCallback is called; while it is null, taps and completion are
     * ignored.
     */
    private VideoPlayCallbackImpl videoPlayCallback;
    private MediaPlayer mediaPlayer;
    /**
     * The current drawing surface, or null before it is created and after it is destroyed; it is
     * kept so that a player made later can still be attached.
     */
    private SurfaceHolder surfaceHolder;

    public SuperVideoPlayer(Context context) {
        super(context);
        inflate(context, R.layout.super_video_player, this);
        ((SurfaceView) findViewById(R.id.video_surface)).getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                // A player created before the surface existed gets its display here.
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                // Detaches the player from the surface being destroyed; a later surfaceCreated
                // attaches it again.
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });
        // The view itself listens to all three buttons, and onClick tells them apart by id.
        findViewById(R.id.video_back).setOnClickListener(this);
        findViewById(R.id.video_switch_page).setOnClickListener(this);
        findViewById(R.id.video_close).setOnClickListener(this);
    }

    public void setVideoPlayCallback(VideoPlayCallbackImpl videoPlayCallback) {
        this.videoPlayCallback = videoPlayCallback;
    }

    @Override
    public void onClick(View v) {
        // Without a callback a tap does nothing.
        if (videoPlayCallback == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.video_back:
                videoPlayCallback.onBack();
                break;
            case R.id.video_switch_page:
                videoPlayCallback.onSwitchPageType();
                break;
            case R.id.video_close:
                videoPlayCallback.onCloseVideo();
                break;
        }
    }

    /**
     * Plays url from seekTime (ms), in place of what was playing.
     */
    public void loadAndPlay(String url, final int seekTime) {
        // Releases any player already loaded, so the old stream stops before the new one is built.
        onDestroy();
        mediaPlayer = new MediaPlayer();
        // This is null if the surface isn't created yet; surfaceCreated attaches it later.
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Seeking waits until the player is prepared, because a MediaPlayer can't seek
                // before preparation; a seekTime of 3000 starts playback 3 s in.
                mp.seekTo(seekTime);
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (videoPlayCallback != null) {
                    videoPlayCallback.onPlayFinish();
                }
            }
        });
        try {
            mediaPlayer.setDataSource(url);
            // Prepares in the background, so loadAndPlay returns before playback starts;
            // onPrepared above starts it.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A source that can't be opened is only logged, and no callback hears of it.
            Log.e(TAG, "cannot play " + url, e);
        }
    }

    /**
     * Stops playback and frees the player.
     */
    public void onDestroy() {
        if (mediaPlayer != null) {
            // A released player can't be used again, so the field is cleared; a second onDestroy
            // then does nothing.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
