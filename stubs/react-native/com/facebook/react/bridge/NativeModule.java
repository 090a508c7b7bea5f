// Stand-in for React Native (see README): React Native is the host that loads this native module and
// cannot run on a JVM, and the served react-android backs its native collections with an Android
// library (libreactnativejni) that a JVM cannot load. Only the members that this project calls.
package com.facebook.react.bridge;

/** A module that JavaScript reaches by its name. */
public interface NativeModule {
    String getName();
}
