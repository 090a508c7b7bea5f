// Stand-in for React Native (see README): React Native is the host that loads this native module and
// cannot run on a JVM, and the served react-android backs its native collections with an Android
// library (libreactnativejni) that a JVM cannot load. Only the members that this project calls.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map handed to JavaScript; it holds its entries in insertion order. */
public class WritableNativeMap implements ReadableMap {
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public void putDouble(String key, double value) {
        mValues.put(key, value);
    }

    @Override
    public String getString(String name) {
        return (String) mValues.get(name);
    }

    @Override
    public double getDouble(String name) {
        return (Double) mValues.get(name);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
