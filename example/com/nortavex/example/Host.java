package com.nortavex.example;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.soloader.SoLoader;
import com.nortavex.module.nativepush.NavPush;
import com.nortavex.module.nativepush.NavPushPackage;
import com.nortavex.module.playerview.RTCVideoPlayer;
import com.nortavex.module.playerview.view.SuperVideoPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the React Native app that loads this module (the host), on the JVM under Robolectric: boots
 * the bridge as an app would, takes the module and the view manager from NavPushPackage, keeps an
 * Activity in front, and prints (and keeps) every event JS receives.
 */
public class Host {
    public final ReactApplicationContext reactContext;
    public final NavPush navPush;
    public final RTCVideoPlayer videoPlayerManager;
    public final ActivityController<Activity> front;
    public final List<String> jsEvents = new ArrayList<>();

    public Host() {
        // On a device the app's SoLoader.init loads the bridge's native libraries
        SoLoader.setInTestMode();
        reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        reactContext.initializeWithInstance(proxy(CatalystInstance.class));
        NavPushPackage navPushPackage = new NavPushPackage();
        navPush = (NavPush) navPushPackage.createNativeModules(reactContext).get(0);
        videoPlayerManager = (RTCVideoPlayer) navPushPackage.createViewManagers(reactContext).get(0);
        front = Robolectric.buildActivity(Activity.class).setup();
        reactContext.onHostResume(front.get());
    }

    /**
     * JS's NavPush.jump(className, params); the Activity it asked Android for is then started.
     */
    public ActivityController<? extends Activity> jump(String className, Map<String, Object> params) throws Exception {
        navPush.jump(className, nativeMap(params), jsPromise());
        Intent intent = shadowOf(front.get()).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * The promise a JS call of a native method awaits: its rejection is an event JS receives.
     */
    public Promise jsPromise() {
        return new PromiseImpl(null, new Callback() {
            @Override
            public void invoke(Object... args) {
                jsEvents.add("reject");
                System.out.println("JS receives reject");
            }
        });
    }

    /**
     * A JS object as the bridge hands it to a native method (its data comes from the JS side).
     */
    public static ReadableNativeMap nativeMap(final Map<String, Object> map) {
        return new ReadableNativeMap(null) {
            @Override
            public HashMap<String, Object> toHashMap() {
                return new HashMap<>(map);
            }
        };
    }

    /**
     * A JS <RTCVideoPlayer> element with that tag, shown in the front Activity.
     */
    public SuperVideoPlayer createVideoPlayer(int tag) {
        SuperVideoPlayer view = videoPlayerManager.createView(new ThemedReactContext(reactContext, front.get()),
                new JSResponderHandler());
        view.setId(tag);
        front.get().setContentView(view);
        return view;
    }

    public void setSource(SuperVideoPlayer view, ReadableMap source) {
        videoPlayerManager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("source", source)));
    }

    // The CatalystInstance, its queues and the JS modules: each call on a JS module is an event JS receives
    private <T> T proxy(final Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (JavaScriptModule.class.isAssignableFrom(type)) {
                    StringBuilder event = new StringBuilder(method.getName());
                    for (Object arg : args) {
                        event.append(' ').append(arg instanceof ReadableMap ? "{}" : arg);
                    }
                    jsEvents.add(event.toString());
                    System.out.println("JS receives " + event);
                    return null;
                }
                if (method.getName().equals("getJSModule")) {
                    return proxy((Class<?>) args[0]);
                }
                if (method.getName().equals("getReactQueueConfiguration")) {
                    return proxy(ReactQueueConfiguration.class);
                }
                return method.getReturnType() == boolean.class ? false : null;
            }
        }));
    }
}
