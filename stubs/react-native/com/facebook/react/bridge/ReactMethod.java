// Stand-in for React Native (see README): React Native is the host that loads this native module and
// cannot run on a JVM, and the served react-android backs its native collections with an Android
// library (libreactnativejni) that a JVM cannot load. Only the members that this project calls.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a module method that JavaScript may call. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
}
