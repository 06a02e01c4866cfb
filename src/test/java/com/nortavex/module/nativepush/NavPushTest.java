/*
 * Checks NavPush through a Host. jump starts the activity named by its first argument and turns
 * each param into a string extra. An unknown class name rejects the JS promise. An onLiveDestroy
 * broadcast is emitted to JS only while the React host is resumed. Each test reads its outcome
 * from host.jsEvents or from the activity started from host.front.
 */
package com.nortavex.module.nativepush;

import android.content.Intent;

import com.nortavex.example.Host;
import com.nortavex.module.rtcroom.LiveFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavPushTest {
    private final Host host = new Host();

    @Test
    public void jumpOpensTheNamedActivityWithEveryParamAsAString() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("title", "数学课");
        // A double goes in, but the assertion below reads the extra with getStringExtra and
        // expects "3.0", so numbers arrive as text rather than as numeric extras.
        params.put("room_id", 3.0);
        host.navPush.jump(LiveFragmentActivity.class.getName(), Host.nativeMap(params), host.jsPromise());
        Intent intent = shadowOf(host.front.get()).getNextStartedActivity();
        assertEquals(LiveFragmentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("数学课", intent.getStringExtra("title"));
        assertEquals("3.0", intent.getStringExtra("room_id"));
    }

    @Test
    public void anUnknownClassRejectsJsPromise() {
        host.navPush.jump("com.nortavex.NoSuchActivity", Host.nativeMap(Collections.<String, Object>emptyMap()), host.jsPromise());
        assertEquals(Collections.singletonList("reject"), host.jsEvents);
    }

    @Test
    public void onLiveDestroyReachesJsOnlyWhileTheHostIsResumed() {
        // There are three broadcasts: one before the pause, one while paused, and one after the
        // resume. Only the first and third may emit, which gives the two expected events.
        broadcastOnLiveDestroy();
        host.reactContext.onHostPause();
        broadcastOnLiveDestroy();
        host.reactContext.onHostResume(host.front.get());
        broadcastOnLiveDestroy();
        assertEquals(Arrays.asList("emit onLiveDestroy null", "emit onLiveDestroy null"), host.jsEvents);
    }

    private void broadcastOnLiveDestroy() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("onLiveDestroy"));
        // sendBroadcast delivers on the main looper, so idling it runs the receivers before the
        // next step or assertion.
        shadowOf(getMainLooper()).idle();
    }
}
