// Stand-in for React Native (see README): React Native is the host that loads this native module and
// cannot run on a JVM, and the served react-android backs its native collections with an Android
// library (libreactnativejni) that a JVM cannot load. Only the members that this project calls.
package com.facebook.react.bridge;

/** A map passed between JavaScript and Java. */
public interface ReadableMap {
    String getString(String name);

    double getDouble(String name);
}
