/*
 * Tests the video player view that the Host builds with view tag 7. The source plays to its end
 * and only then sends onPlayFinish. The back, switch-page and close buttons each send their own
 * event. A source map without url leaves the running clip alone. onDropViewInstance stops playback
 * so that no finish arrives. Time moves only by idling the main looper, which drives Robolectric's
 * ShadowMediaPlayer.
 */
package com.nortavex.module.playerview;

import com.facebook.react.bridge.JavaOnlyMap;
import com.nortavex.R;
import com.nortavex.example.Host;
import com.nortavex.module.playerview.view.SuperVideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The "RTCVideoPlayer" view, made and given props through NavPushPackage's view manager as React
 * Native does, playing a 10 s video that is ready after 0.5 s.
 */
@RunWith(RobolectricTestRunner.class)
public class RTCVideoPlayerTest {
    private static final String URL = "/sdcard/class.mp4";
    /**
     * The event Host records for view tag 7 when playback ends, with an empty payload.
     */
    private static final String FINISH = "receiveEvent 7 onPlayFinish {}";

    private Host host;
    private SuperVideoPlayer view;

    @Before
    public void setUp() {
        // Registered before the view is made so the shadow player knows this path: 10000 ms long
        // and ready after 500 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(10000, 500));
        host = new Host();
        view = host.createVideoPlayer(7);
    }

    private void play(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theSourcePlaysToItsEnd() {
        host.setSource(view, JavaOnlyMap.of("url", URL));
        // After 10 s the clip has prepared (0.5 s) but played only 9.5 of its 10 s, so no finish
        // yet. One more second carries it past its end at 10.5 s.
        play(10);
        assertEquals(Collections.emptyList(), host.jsEvents);
        play(1);
        assertEquals(Collections.singletonList(FINISH), host.jsEvents);
    }

    @Test
    public void eachButtonReachesJs() {
        view.findViewById(R.id.video_back).performClick();
        view.findViewById(R.id.video_switch_page).performClick();
        view.findViewById(R.id.video_close).performClick();
        assertEquals(Arrays.asList("receiveEvent 7 onBack {}", "receiveEvent 7 onSwitchPageType {}",
                "receiveEvent 7 onCloseVideo {}"), host.jsEvents);
    }

    @Test
    public void aSourceWithoutUrlChangesNothing() {
        host.setSource(view, JavaOnlyMap.of("url", URL));
        play(5);
        // At 5 s an empty source map arrives. If it stopped the clip, no finish would come. If it
        // restarted the clip, 6 more seconds (11 s in all, under 5 + 10.5) would not reach the
        // end, so exactly one finish shows the clip kept running.
        host.setSource(view, new JavaOnlyMap());
        play(6);
        assertEquals(Collections.singletonList(FINISH), host.jsEvents);
    }

    @Test
    public void droppingTheViewStopsThePlayer() {
        host.setSource(view, JavaOnlyMap.of("url", URL));
        play(5);
        host.videoPlayerManager.onDropViewInstance(view);
        // 20 s is far past the 10.5 s the clip needs, so any finish event would have appeared.
        play(20);
        assertEquals(Collections.emptyList(), host.jsEvents);
    }
}
