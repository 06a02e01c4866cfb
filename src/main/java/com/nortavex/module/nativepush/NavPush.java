/*
 * Bridges JavaScript to native Android screens: jump starts an Activity by class name, and a
 * broadcast receiver relays the local "onLiveDestroy" intent to JavaScript as a device event of
 * the same name. The receiver is built once in the constructor and shared by the lifecycle
 * callbacks. onHostResume registers it on the current Activity and onHostPause unregisters it, so
 * events only reach JavaScript while the host is resumed.
 */
package com.nortavex.module.nativepush;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.common.logging.FLog;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Iterator;

public class NavPush extends ReactContextBaseJavaModule implements LifecycleEventListener {
  static final String MODULE_NAME = "NavPush";
  /**
   * One instance for the module's life, so every unregisterReceiver call names the same object
   * that registerReceiver added.
   */
  final BroadcastReceiver receiver;
  @Override
  public String getName() {
    return MODULE_NAME;
  }

  public NavPush(ReactApplicationContext reactContext) {
    super(reactContext);
    final ReactApplicationContext ctx = reactContext;
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Without a live bridge the JS module lookup cannot deliver, so the broadcast is ignored;
        // the event is sent with a null payload.
        if (ctx.hasActiveCatalystInstance()) {
              ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onLiveDestroy", null);
            }
      }
    };

    // Needed for onHostResume and onHostPause to run at all; without it the receiver is never
    // registered.
    reactContext.addLifecycleEventListener(this);
  }
  @ReactMethod
  public void jump(String className, ReadableMap params, Promise promise) {
    // Opens the named Activity, passing every param as a string extra
    try {
      Activity currentActivity = getCurrentActivity();
      // With no current Activity nothing starts, yet the promise below still resolves with null.
      if(null != currentActivity){
        Class toActivity = Class.forName(className);
        Intent intent =new Intent(currentActivity,toActivity);
        if(null!=params){
          // The cast assumes the bridge's native map; any other ReadableMap throws
          // ClassCastException, which the catch turns into a rejection.
          ReadableNativeMap readableMap = (ReadableNativeMap) params;
          HashMap<String, Object> map = readableMap.toHashMap();
          Iterator<String> iterator = map.keySet().iterator();
          while (iterator.hasNext()) {
            String key = iterator.next();
            // Concatenation stringifies every value: a JS number 3 arrives as a Double and becomes
            // "3.0", a null becomes "null", nested maps and arrays become their toString text.
            intent.putExtra(key, map.get(key) + "");
          }
        }
        currentActivity.startActivity(intent);
      }
      promise.resolve(null);
    } catch (Exception e) {
       // Any failure, such as an unknown class name, rejects JS's promise with an argument error.
       promise.reject(new JSApplicationIllegalArgumentException("不能打开Activity : " + e.getMessage()));
    }

  }

  @Override
  public void onHostResume() {
    final Activity activity = getCurrentActivity();

    // Resuming with no Activity leaves the receiver unregistered, so the matching pause will hit
    // the catch below.
    if (activity == null) {
      FLog.e("ReactNative", "no activity to register receiver");
      return;
    }

    activity.registerReceiver(
      receiver,
      new IntentFilter("onLiveDestroy"));
  }

  @Override
  public void onHostPause() {
    final Activity activity = getCurrentActivity();

    if (activity == null) {
      return;
    }

    // unregisterReceiver throws IllegalArgumentException when the receiver is not registered, for
    // example after a resume without an Activity; logging it keeps the pause from crashing.
    try {
      activity.unregisterReceiver(receiver);
    } catch (IllegalArgumentException e) {
      FLog.e("ReactNative", "receiver already unregistered", e);
    }
  }

  /**
   * Nothing to release here, since onHostPause already unregistered the receiver.
   */
  @Override
  public void onHostDestroy() {
  }
}
