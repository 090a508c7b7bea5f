// Stand-in for React Native (see README): React Native is the host that loads this native module and
// cannot run on a JVM, and the served react-android backs its native collections with an Android
// library (libreactnativejni) that a JVM cannot load. Only the members that this project calls.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/** The application context that React Native hands to its modules. */
public class ReactApplicationContext extends ContextWrapper {
    public ReactApplicationContext(Context context) {
        // Wraps the context as given, whereas React Native wraps context.getApplicationContext().
        super(context);
    }
}
