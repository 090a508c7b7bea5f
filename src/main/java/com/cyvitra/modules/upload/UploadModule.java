/*
 * React Native bridge module, registered with JavaScript as "FileHandler", that reports a zip
 * file's name and size and starts its upload. Both bridge methods turn the path into a one-entry
 * map from file name to File through getOnlyZip. getFileNames converts that map into an array of
 * {filename, size} maps, while uploadFile looks up the entry named by the JSON "filename" and
 * passes it, with the upload id and host, to an UploadFileTask. Each call overwrites the shared
 * mZipFile field. unzipFromZip and extractSingleFileFromZip stream recognised entries out of a zip
 * into its parent directory.
 */
package com.cyvitra.modules.upload;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.cyvitra.Tasks.UploadFileTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class UploadModule extends ReactContextBaseJavaModule {

    /**
     * Tag used for every Log.d call in this module.
     */
    private String appName = "MyMiniFactory";

    private boolean objReady, mtlReady, imgReady, jpegReady;

    /**
     * Holds the path from the most recent getFileNames or uploadFile call.
     */
    private File mZipFile;

    public UploadModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getFileNames(String path, Promise promise) {
        try {
            // Only check for zip
            mZipFile = new File(path);
            // The map has one key, the zip's own name, so the result has one element; e.g.
            // "/data/x/scan.zip" gives [{filename: "scan.zip", size: its length}], and a path with
            // no file behind it gives size 0.
            HashMap<String, File> contents = getOnlyZip(mZipFile);
            promise.resolve(generateFileJSON(contents));
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void uploadFile(String path, ReadableMap json, String host, final Promise promise) {
        mZipFile = new File(path);

        HashMap<String, File> contents = getOnlyZip(mZipFile);
        try {

            // Both keys are read before the task is built, so an exception here rejects the
            // promise through the catch and no upload starts.
            String filename = json.getString("filename");
            String uploadId = json.getString("upload_id");

            UploadFileTask uploadFileTask = new UploadFileTask() {
                @Override
                protected void onPostExecute(JSONObject result) {
                    // The promise settles only from onPostExecute; a null result means the upload
                    // failed.
                    if (result == null) {
                        promise.reject(new IOException("Upload failed: " + filename));
                        return;
                    }
                    Log.d(appName, "Upload done: " + filename);
                    promise.resolve(uploadId);
                }
            };

            Log.d(appName, "Upload started: " + filename);
            Log.d(appName, "Upload id: " + uploadId);
            // The lookup finds the file only when the JSON filename equals the last segment of
            // path, e.g. "scan.zip" for ".../scan.zip". execute runs the task asynchronously, so
            // this method returns before the promise settles.
            uploadFileTask.execute(new UploadFileTask.Params(uploadId, contents.get(filename), host));
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    private HashMap<String, File> getOnlyZip(File zipFile)  {
        HashMap<String, File> fileMap = new HashMap<>();
        fileMap.put(zipFile.getName(), zipFile);
        return fileMap;
    }

    // Extracts the known mesh and preview entries next to the zip file
    private HashMap<String, File> unzipFromZip(File zipFile) {
        HashMap<String, File> fileMap = new HashMap<>();
        Log.d(appName, "Reading mesh");
        try {
            FileInputStream fileInputStream = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fileInputStream));
            ZipEntry ze;
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            // Entries are matched by their exact full name, so "a/mesh.obj" in a subfolder is not
            // matched; unmatched entries are skipped by the next getNextEntry call.
            while ((ze = zis.getNextEntry()) != null) {
                String zipFileName = ze.getName();
                if (FileType.MESH_OBJ.equalsName(zipFileName)) {
                    extractSingleFileFromZip(zipFile, fileMap, zis, zipFileName, buffer, 0);
                } else if (FileType.PREVIEW_IMAGE.equalsName(zipFileName)) {
                    extractSingleFileFromZip(zipFile, fileMap, zis, zipFileName, buffer, 1);
                } else  if (FileType.MESH_MTL.equalsName(zipFileName)) {
                    extractSingleFileFromZip(zipFile, fileMap, zis, zipFileName, buffer, 2);
                } else  if (FileType.MESH_JPEG.equalsName(zipFileName)) {
                    extractSingleFileFromZip(zipFile, fileMap, zis, zipFileName, buffer, 3);
                }
            }
            zis.close();
        } catch (IOException e) {
            // On an IOException the map is returned with whatever entries were extracted before
            // it.
            e.printStackTrace();
        }
        return fileMap;
    }

    private void extractSingleFileFromZip(File zipFile,
                                          HashMap<String, File> fileMap,
                                          ZipInputStream zis,
                                          String zipFileName,
                                          byte[] buffer,
                                          int position)
            throws IOException {
        // The entry is written beside the zip under its own name, replacing any file already
        // there.
        File newFile = new File(zipFile.getParentFile(), zipFileName);
        FileOutputStream fos = new FileOutputStream(newFile);
        int len;
        // read returns -1 at the end of the current entry, not of the archive, so this loop copies
        // exactly one entry before closeEntry moves on.
        while ((len = zis.read(buffer)) != -1) {
            fos.write(buffer, 0, len);
        }
        fos.close();
        zis.closeEntry();
        Log.d(appName, "Mesh saved");
        Log.d(appName, newFile.getName());
        // Keyed by the entry name, which is also the name generateFileJSON reports.
        fileMap.put(newFile.getName(), newFile);
    }

    private WritableNativeArray generateFileJSON(HashMap<String, File> filemap) {
        WritableNativeArray fileJSON = new WritableNativeArray();
        for (String filename: filemap.keySet()) {
            WritableNativeMap fileMap = new WritableNativeMap();
            fileMap.putString("filename", filemap.get(filename).getName());
            // The size goes in as a double because the bridge map offers int and double, and int
            // could not hold a length above about 2 GB.
            fileMap.putDouble("size", filemap.get(filename).length());
            fileJSON.pushMap(fileMap);
        }
        Log.d(appName, fileJSON.toString());
        return fileJSON;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.FileHandler, not by the class name.
        return "FileHandler";
    }

    /**
     * Fixed entry names expected in a scan archive; equalsName is a case-sensitive exact
     * comparison.
     */
    public enum FileType {
        MESH_OBJ("mesh.obj"),
        MESH_MTL("mesh.mtl"),
        MESH_JPEG("mesh.jpeg"),
        PREVIEW_IMAGE("preview.jpeg"),
        ZIP("scan.zip");

        private final String name;

        FileType(String name) {
            this.name = name;
        }

        public boolean equalsName(String otherName) {
            return name.equals(otherName);
        }

        @Override
        public String toString() {
            return this.name;
        }
    }
}
