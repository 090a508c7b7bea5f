package com.cyvitra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.cyvitra.modules.upload.UploadModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (see README), not a test: Robolectric stands in for Android and this class does
 * what the JavaScript side would. It shares the file named by -Dscan (none: no stream) with
 * SonyPluginActivity, prints the deep link and scan.zip's size, then lists the scan with
 * FileHandler.getFileNames and, when -Dupload.url is set, uploads it with FileHandler.uploadFile
 * (-Dupload_id, -Dtoken).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND);
        // With -Dscan absent or empty, the share carries no stream, which gives the welcome link.
        String scan = System.getProperty("scan", "");
        if (!scan.isEmpty()) share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(scan)));

        SonyPluginActivity activity = Robolectric.buildActivity(SonyPluginActivity.class, share).setup().get();
        // Lets the copy finish and the activity start its link before the link is read below.
        Host.awaitTasks();
        Uri link = shadowOf(activity).getNextStartedActivity().getData();
        System.out.println("deep link: " + link);
        System.out.println("scan.zip: " + new File(activity.getApplicationInfo().dataDir, "scan.zip").length() + " bytes");

        String fragment = link.getFragment();
        // Only a link with a file= fragment names a saved scan, so the welcome link stops the run
        // here.
        if (fragment == null || !fragment.startsWith("file=")) return;
        String path = fragment.substring("file=".length());
        UploadModule fileHandler = Host.fileHandler(activity.getApplicationContext());
        fileHandler.getFileNames(path, printing("getFileNames"));

        // No upload is tried unless -Dupload.url is set.
        if (System.getProperty("upload.url") == null) return;
        WritableNativeMap json = new WritableNativeMap();
        json.putString("filename", "scan.zip");
        json.putString("upload_id", System.getProperty("upload_id"));
        fileHandler.uploadFile(path, json, System.getProperty("token"), printing("uploadFile"));
        // The upload result is printed from a task, so the run waits for the task before it ends.
        Host.awaitTasks();
    }

    private static Promise printing(String call) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println(call + " resolved: " + value);
            }

            @Override
            public void reject(Throwable throwable) {
                System.out.println(call + " rejected: " + throwable);
            }
        };
    }
}
