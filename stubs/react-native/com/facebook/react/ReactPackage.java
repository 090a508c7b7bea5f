// Stand-in for React Native (see README): React Native is the host that loads this native module and
// cannot run on a JVM, and the served react-android backs its native collections with an Android
// library (libreactnativejni) that a JVM cannot load. Only the members that this project calls.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** What React Native asks for the native modules that an app registers. */
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
