/*
 * Receives a shared stream URI and sends the user on to a page of the app's deep-link scheme. With
 * no URI, it opens the welcome page at once. Otherwise a StoreToLocalFile task copies the content
 * locally, and when that ends it opens the upload page with the saved path, or the welcome page if
 * the copy failed. Every branch finishes the activity after starting the next one.
 */
package com.cyvitra;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvitra.Tasks.StoreToLocalFile;

public class SonyPluginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // EXTRA_STREAM is read as a single URI, and it is null when the starting intent has no
        // such extra.
        Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

        Log.d("ScanUploader - SonyPLuginActivity", "Start");

        // Nothing shared with us: open the welcome page
        if (uri == null) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("myminifactory://welcome"));
            // NEW_TASK together with CLEAR_TASK starts the target as the root of a fresh task and
            // clears what the old task held.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Log.w("ScanUploaderApp", "Redirect to MainActivity with Welcome...");
            startActivity(i);
            finish();
        } else {
            // Only onPostExecute is overridden; AsyncTask runs it on the main thread after
            // doInBackground, so the redirect and finish happen there.
            StoreToLocalFile storeToLocalFileTask = new StoreToLocalFile(this) {
                @Override
                protected void onPostExecute(Boolean saved) {
                    // The path is inserted into the link as is, without encoding.
                    String filepath = getSavedFilePath();

                    // The deep link is opened once the copy has ended, so the upload page finds
                    // the whole file; a failed copy opens the welcome page instead.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(saved ? "myminifactory://upload#file="+filepath : "myminifactory://welcome"));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    Log.w("ScanUploaderApp", saved ? "Redirect to MainActivity with Upload..." : "Copy failed, redirect to MainActivity with Welcome...");
                    startActivity(i);
                    finish();
                }
            };

            storeToLocalFileTask.execute(uri);
        }
    }
}
