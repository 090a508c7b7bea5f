// Stand-in for React Native (see README): React Native is the host that loads this native module and
// cannot run on a JVM, and the served react-android backs its native collections with an Android
// library (libreactnativejni) that a JVM cannot load. Only the members that this project calls.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** An array handed to JavaScript. */
public class WritableNativeArray {
    private final List<ReadableMap> mValues = new ArrayList<>();

    public void pushMap(ReadableMap map) {
        mValues.add(map);
    }

    public int size() {
        return mValues.size();
    }

    public ReadableMap getMap(int index) {
        return mValues.get(index);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
