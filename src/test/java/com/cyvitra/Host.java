package com.cyvitra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.cyvitra.modules.upload.UploadModule;
import com.cyvitra.modules.upload.UploadPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Does the parts of the host (Android and React Native) that the start example and tests need. */
public final class Host {
    private Host() {}

    /**
     * Waits until the AsyncTasks started so far have run in the background, then runs their
     * onPostExecute on the main looper.
     */
    public static void awaitTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in queue order, so this countdown runs only
        // after every task queued before it has finished its background work.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(30, TimeUnit.SECONDS)) throw new IllegalStateException("tasks still running");
        // Finished tasks post onPostExecute to the main looper, and Robolectric runs that only
        // when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The module that JavaScript reaches as "FileHandler", as React Native gets it. */
    public static UploadModule fileHandler(Context context) {
        for (NativeModule module : new UploadPackage().createNativeModules(new ReactApplicationContext(context))) {
            // The lookup goes by name, so a module renamed away from "FileHandler" fails every
            // caller here.
            if (module.getName().equals("FileHandler")) return (UploadModule) module;
        }
        throw new IllegalStateException("no module named FileHandler");
    }
}
