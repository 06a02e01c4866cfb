/*
 * Supplies SuperVideoPlayer views to React Native and turns the player's four callbacks into
 * direct events for the owning JS component, each with an empty payload. createViewInstance wires
 * the callbacks to the shared event emitter, the "source" prop starts playback when it holds a
 * url, and dropping a view destroys its player.
 */
package com.nortavex.module.playerview;

import com.nortavex.module.playerview.view.SuperVideoPlayer;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;

import javax.annotation.Nullable;

public class RTCVideoPlayer extends SimpleViewManager<SuperVideoPlayer> {
    /**
     * These names must match the strings passed to receiveEvent below; an event missing here is
     * not delivered to any JS prop.
     */
    private String[] Events={"onSwitchPageType","onBack","onCloseVideo","onPlayFinish"};
    @Override
    public String getName() {
        return "RTCVideoPlayer";
    }
    private RCTEventEmitter mEventEmitter;
    private ThemedReactContext reactContext;
    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
        for (String event : Events) {
            // For example "onBack" maps to {registrationName: "onBack"}, so JS listens through an
            // onBack prop.
            builder.put(event, MapBuilder.of("registrationName", event));
        }
        return builder.build();
    }
    @Override
    protected SuperVideoPlayer createViewInstance(final ThemedReactContext _reactContext) {
        // Both fields are overwritten on every view creation, so all views share the emitter of
        // the most recently created one.
        reactContext=_reactContext;
        mEventEmitter = _reactContext.getJSModule(RCTEventEmitter.class);
        final SuperVideoPlayer mSuperVideoPlayer = new SuperVideoPlayer(_reactContext);
        mSuperVideoPlayer.setVideoPlayCallback(new SuperVideoPlayer.VideoPlayCallbackImpl() {
            @Override
            public void onCloseVideo() {
                WritableMap event = Arguments.createMap();
                // getId is read when the event fires, after React has assigned the view its tag,
                // so the event reaches the right component.
                mEventEmitter.receiveEvent(mSuperVideoPlayer.getId(), "onCloseVideo", event);
            }

            @Override
            public void onSwitchPageType() {
                WritableMap event = Arguments.createMap();
                mEventEmitter.receiveEvent(mSuperVideoPlayer.getId(), "onSwitchPageType", event);
            }

            @Override
            public void onPlayFinish() {
                WritableMap event = Arguments.createMap();
                mEventEmitter.receiveEvent(mSuperVideoPlayer.getId(), "onPlayFinish", event);
            }
            @Override
            public void onBack() {
                WritableMap event = Arguments.createMap();
                mEventEmitter.receiveEvent(mSuperVideoPlayer.getId(), "onBack", event);
            }
        });
        return mSuperVideoPlayer;
    }
    @Override
    public void onDropViewInstance(SuperVideoPlayer view) {
        super.onDropViewInstance(view);
        // Destroying the player after the superclass cleanup releases it once React no longer
        // tracks the view.
        view.onDestroy();
    }
    @ReactProp(name = "source")
    public void setSource(SuperVideoPlayer videoView, @Nullable ReadableMap source) {
        // A null source or one without "url" leaves the player unchanged; each new url reloads and
        // plays from the call with 0.
        if(source!=null&&source.hasKey("url")){
            String url=source.getString("url");
            videoView.loadAndPlay(url, 0);
        }
    }
}
