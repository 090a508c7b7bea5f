/*
 * Copies the content behind one URI on a background thread into a fixed scan.zip file in the app's
 * data directory. It returns true on success and false when no URI is given or any I/O step fails.
 * doInBackground builds the target path, and saveToLocalFile first rejects URIs that
 * pointsToAppData places inside this app's own data or providers, then streams the bytes across.
 * Each run truncates and overwrites the previous copy, and callers read its location through
 * getSavedFilePath.
 */
package com.cyvitra.Tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StoreToLocalFile extends AsyncTask<Uri,Void,Boolean> {

    private static final String TAG = StoreToLocalFile.class.getName();
    /**
     * Supplies the data directory, content resolver and package manager for every step.
     */
    private final Context mContext;

    public StoreToLocalFile(Context context){
        mContext = context;
    }

    /**
     * Must stay identical to the path built in doInBackground, since callers pass this path on
     * as the copied file.
     */
    public String getSavedFilePath(){
        return mContext.getApplicationInfo().dataDir + "/scan.zip";
    }

    @Override
    protected Boolean doInBackground(Uri... contentUris) {
        // Only the first URI is used; any others are ignored.
        if (contentUris == null || contentUris.length == 0) return false;

        Uri contentUri = contentUris[0];
        String filepath = mContext.getApplicationInfo().dataDir + "/scan.zip";

        Log.w("ScanUploaderApp", filepath);

        try {
            saveToLocalFile(contentUri, filepath);
        } catch (IOException ex) {
            ex.printStackTrace();
            // A rejected URI also ends here, because saveToLocalFile reports it as an IOException.
            return false;
        }

        return true;
    }

    @NonNull
    private File saveToLocalFile(Uri contentUri, String filepath) throws IOException {
        // Copy the content behind the URI into the local file
        if (pointsToAppData(contentUri)) {
            throw new IOException("URI refers to application data: " + contentUri);
        }
        ContentResolver cr = mContext.getContentResolver();
        File outfile = new File(filepath);
        // Opening the output truncates scan.zip, and both streams close even when a read or write
        // throws, so a failed copy can leave a partial file.
        try (InputStream is = cr.openInputStream(contentUri);
             FileOutputStream outStream = new FileOutputStream(outfile)) {
            byte[] buffer = new byte[1024];
            int len = 0;

            while ((len = is.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        }

        return outfile;
    }

    /**
     * For file URIs, canonical paths resolve symlinks and ".." before the prefix test, and the
     * separator keeps siblings out. With dataDir /data/data/app, /data/data/app/../app/f gives
     * true, but /data/data/app2/f gives false. For content URIs, the result is true when the
     * authority resolves to a provider of this package. A missing path or authority counts as app
     * data, and any other scheme returns false.
     */
    private boolean pointsToAppData(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            if (path == null) return true;
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(mContext.getApplicationInfo().dataDir).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String authority = uri.getAuthority();
            if (authority == null) return true;
            ProviderInfo info = mContext.getPackageManager().resolveContentProvider(authority, 0);
            return info != null && mContext.getPackageName().equals(info.packageName);
        }
        return false;
    }
}
