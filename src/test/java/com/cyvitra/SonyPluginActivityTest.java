/*
 * Drives SonyPluginActivity under Robolectric with ACTION_SEND intents, then checks the deep link
 * it starts and what lands in the app's data directory as scan.zip. launch holds AsyncTask work in
 * a list, so a test can see whether a link was started before any copy ran, then runs the copies,
 * drains the main looper and returns the link. The last test calls StoreToLocalFile directly and
 * expects false, with no scan.zip written, for a source inside the data directory, whether it is
 * named directly or reached through "..".
 */
package com.cyvitra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cyvitra.Tasks.StoreToLocalFile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SonyPluginActivityTest {

    /**
     * launch compares the whole flag set with assertEquals, so an extra or missing flag fails.
     */
    private static final int LINK_FLAGS =
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final String dataDir = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;

    private Intent launch(Intent share) throws Exception {
        List<Runnable> copies = new ArrayList<>();
        // Queue each AsyncTask's work instead of running it, so the check below sees the activity
        // before any copy has run.
        ShadowPausedAsyncTask.overrideExecutor(copies::add);
        SonyPluginActivity activity = Robolectric.buildActivity(SonyPluginActivity.class, share).setup().get();
        // A shared stream's link waits for its copy; without one, nothing is copied.
        assertEquals(copies.isEmpty(), shadowOf(activity).peekNextStartedActivity() != null);
        copies.forEach(Runnable::run);
        // Idle the main looper so that results the copies post back, such as starting the link and
        // finishing, are delivered before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(LINK_FLAGS, link.getFlags());
        return link;
    }

    @Test
    public void sharedScanIsSavedAndUploadLinkOpened() throws Exception {
        byte[] bytes = {'P', 'K', 3, 4, 0, 1, 2};
        File shared = temp.newFile("shared.zip");
        Files.write(shared.toPath(), bytes);

        Intent link = launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));

        File saved = new File(dataDir, "scan.zip");
        // The copy must match the shared file byte for byte.
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        // The link's fragment carries the saved copy's path after "file=", here dataDir/scan.zip.
        assertEquals("myminifactory://upload#file=" + saved.getPath(), link.getDataString());
    }

    @Test
    public void noSharedOrCopiedFileOpensWelcomeLink() throws Exception {
        Uri missing = Uri.fromFile(new File(temp.getRoot(), "missing.zip"));
        // Covers a share with no stream and a share whose file does not exist; each must end at
        // the welcome link.
        for (Intent share : new Intent[] {new Intent(Intent.ACTION_SEND),
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, missing)}) {
            assertEquals("myminifactory://welcome", launch(share).getDataString());
        }
        // Neither case may leave a scan.zip behind.
        assertFalse(new File(dataDir, "scan.zip").exists());
    }

    @Test
    public void fileInsideAppDataIsRefused() throws Exception {
        File inside = new File(dataDir, "inside.zip");
        Files.write(inside.toPath(), new byte[] {1, 2, 3});
        // elsewhere is a sibling of the data directory, so parent/elsewhere/../<data dir
        // name>/inside.zip resolves to the same file as inside.
        File elsewhere = new File(new File(dataDir).getParentFile(), "elsewhere");
        assertTrue(elsewhere.mkdirs());
        String dotDot = elsewhere + "/../" + new File(dataDir).getName() + "/inside.zip";

        for (Uri uri : new Uri[] {Uri.fromFile(inside), Uri.fromFile(new File(dotDot))}) {
            // get() blocks until the task's Boolean result is ready; the URI string is the failure
            // message, so a failure names the case.
            assertFalse(uri.toString(), new StoreToLocalFile(RuntimeEnvironment.getApplication()).execute(uri).get());
        }
        assertFalse(new File(dataDir, "scan.zip").exists());
    }
}
