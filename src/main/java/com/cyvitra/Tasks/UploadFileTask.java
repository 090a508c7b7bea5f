/*
 * Sends a local file as the raw request body to an upload address that ends with the given upload
 * id, authenticating with a bearer token, and parses the reply as JSON. The caller bundles id,
 * file and token into Params and executes the task. doInBackground returns the parsed object only
 * for status 201, and null for missing params, I/O errors, any other status or a body that is not
 * JSON. The connection is disconnected in every outcome.
 */
package com.cyvitra.Tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileTask extends AsyncTask<UploadFileTask.Params, Void, JSONObject> {

    private static final String TAG = UploadFileTask.class.getName();
    private static final String UPLOAD_URL = "https://www.uploads.example/api/v2/file?upload_id=";

    @Override
    protected JSONObject doInBackground(Params... params) {
        if (params == null || params.length == 0) return null;

        String accessToken = params[0].accessToken;
        File file = params[0].file;
        String fileUploadId = params[0].fileUploadId;

        HttpURLConnection connection = null;
        try {
            // The id is appended unencoded, so it must already be URL-safe.
            // The system property "upload.url" replaces the default upload address.
            URL url = new URL(System.getProperty("upload.url", UPLOAD_URL) + fileUploadId);
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            // With setDoOutput(true) and no method set, HttpURLConnection sends the body as a
            // POST.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream;");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);

            // The file goes out in 4 KB chunks, and both streams close before the response code is
            // read.
            try (OutputStream outputStream = connection.getOutputStream();
                 FileInputStream fileInputStream = new FileInputStream(file)) {
                byte[] buffer = new byte[4096];
                int length = -1;
                while ((length = fileInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
            }


            StringBuilder sb = new StringBuilder();
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_CREATED) //201
            {
                // Lines are joined without their breaks, which JSON parsing tolerates because
                // breaks between tokens are whitespace.
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = null;

                while ((line = br.readLine()) != null){
                    sb.append(line);
                }
                br.close();
            }
            else
            {
                // The catch below turns this into a null result, and finally disconnects.
                throw new IOException("Server returned non-OK status: " + responseCode);
            }

            Log.d(TAG, sb.toString());
            // A body that is not a JSON object throws JSONException, which is caught below and
            // yields null.
            return new JSONObject(sb.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    /**
     * Holds the final id and file and a public, mutable token; doInBackground reads only the first
     * Params.
     */
    public static class Params {
        private final String fileUploadId;
        private final File file;

        public String accessToken;

        public Params(String fileUploadId, File file, String accessToken ) {
            this.fileUploadId = fileUploadId;
            this.file = file;
            this.accessToken = accessToken;
        }
    }
}
