/*
 * Exercises the FileHandler module as Host.fileHandler obtains it, against a scan.zip written to a
 * temporary folder before each test. getFileNames is expected to settle its promise before it
 * returns, with one entry giving the file's name and size. uploadFile is pointed through the
 * upload.url system property at a loopback HttpServer, whose handler records the query,
 * Authorization header and body. Host.awaitTasks waits for the upload task and its main-looper
 * callback before any checks. Both promise callbacks only store their argument, so each test reads
 * resolved or rejected afterwards.
 */
package com.cyvitra.modules.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.cyvitra.Host;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadPackageTest {

    /**
     * Compared byte for byte with the uploaded body; its length, 7, is the size getFileNames must
     * report.
     */
    private static final byte[] SCAN = {'P', 'K', 3, 4, 9, 8, 7};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so this module and the recorded fields start fresh
     * every test.
     */
    private final UploadModule fileHandler = Host.fileHandler(RuntimeEnvironment.getApplication());
    private File scan;
    private HttpServer server;
    private String receivedQuery;
    private String receivedAuthorization;
    private byte[] receivedBody;
    private Object resolved;
    private Throwable rejected;

    /**
     * Records instead of asserting, so a test checks afterwards which way the promise settled; a
     * later call overwrites the earlier value.
     */
    private final Promise promise = new Promise() {
        @Override
        public void resolve(Object value) {
            resolved = value;
        }

        @Override
        public void reject(Throwable throwable) {
            rejected = throwable;
        }
    };

    @Before
    public void saveScan() throws Exception {
        scan = temp.newFile("scan.zip");
        Files.write(scan.toPath(), SCAN);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
        // Cleared so that a later test without a server does not post to a stopped one.
        System.clearProperty("upload.url");
    }

    /** Serves the upload address on loopback with the given reply, recording what it receives. */
    private void serve(int status, String reply) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build upload.url.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            receivedQuery = exchange.getRequestURI().getQuery();
            receivedAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            receivedBody = exchange.getRequestBody().readAllBytes();
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // sendResponseHeaders takes -1 for no body and otherwise the exact length, since 0
            // would mean a chunked body; an empty reply therefore sends no body.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The address ends in "upload_id=": with the id "scan-42" the server sees the query
        // upload_id=scan-42, as asserted below.
        System.setProperty("upload.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/file?upload_id=");
    }

    @Test
    public void getFileNamesListsTheScan() {
        // No awaitTasks here, since the assertions below expect the promise to be resolved when
        // getFileNames returns.
        fileHandler.getFileNames(scan.getPath(), promise);

        WritableNativeArray files = (WritableNativeArray) resolved;
        assertEquals(1, files.size());
        ReadableMap entry = files.getMap(0);
        assertEquals("scan.zip", entry.getString("filename"));
        // Read as a double with delta 0, so the size must be exactly 7.
        assertEquals(SCAN.length, entry.getDouble("size"), 0);
    }

    @Test
    public void uploadFileSendsTheScanAndResolvesWithUploadId() throws Exception {
        serve(201, "{\"ok\":true}");
        WritableNativeMap json = new WritableNativeMap();
        json.putString("filename", "scan.zip");
        json.putString("upload_id", "scan-42");

        // The token is passed bare; the server must receive it as "Bearer token-7".
        fileHandler.uploadFile(scan.getPath(), json, "token-7", promise);
        Host.awaitTasks();

        assertEquals("upload_id=scan-42", receivedQuery);
        assertEquals("Bearer token-7", receivedAuthorization);
        assertArrayEquals(SCAN, receivedBody);
        // Success resolves with the upload_id, not with the server's JSON reply.
        assertEquals("scan-42", resolved);
    }

    @Test
    public void uploadIsRejectedUnlessA201WithJson() throws Exception {
        WritableNativeMap json = new WritableNativeMap();
        json.putString("filename", "scan.zip");
        json.putString("upload_id", "a");
        // First case: status 200 with a JSON body must reject.
        serve(200, "{\"ok\":true}");
        fileHandler.uploadFile(scan.getPath(), json, "t", promise);
        Host.awaitTasks();
        assertNotNull(rejected);
        // Stopped here because serve then replaces the field, and stopServer stops only the server
        // it holds.
        server.stop(0);

        rejected = null;
        // Second case: status 201 with an empty body must also reject, although the scan is still
        // sent in full.
        serve(201, "");
        fileHandler.uploadFile(scan.getPath(), json, "t", promise);
        Host.awaitTasks();
        assertNotNull(rejected);
        assertArrayEquals(SCAN, receivedBody);
        // resolved stays null across both cases, so neither attempt resolved.
        assertNull(resolved);
    }
}
