/*
 * Registers the NavPush native module and the RTCVideoPlayer view manager with React Native.
 */
package com.nortavex.module.nativepush;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.nortavex.module.playerview.RTCVideoPlayer;

import java.util.Arrays;
import java.util.List;

public class NavPushPackage implements ReactPackage {
  // Native modules
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A fresh module per React context, since NavPush binds its receiver to that context.
    return Arrays.<NativeModule>asList(new NavPush(reactContext));
  }
  // VIEW managers
  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // Exposes the player as a native view component to JavaScript.
    return Arrays.<ViewManager>asList(new RTCVideoPlayer());
  }
}
