/*
 * Serves a fixed 100000-byte body from an in-process HttpServer on loopback and lets Downloader
 * fetch it on its own thread. download builds a ServerEntry from the server's real port and
 * records every ProgressListener callback in events. It then starts the Downloader, joins it and
 * checks that it finished. One test expects the file in AppPaths' data directory, matching byte
 * for byte, with events ending in "100" and "complete". The other expects a 404 to end in
 * "failure" with no file left behind.
 */
package app.core;

import static org.junit.Assert.*;

import app.store.ServerEntry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloaderTest {

    private HttpServer server;
    /**
     * Each byte is its index cast to byte, so values repeat every 256 bytes. A dropped or shifted
     * chunk then changes the content.
     */
    private final byte[] body = new byte[100000];
    private final List<String> events = new ArrayList<String>();

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        // Port 0 picks a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/suite.up");
                // Only the exact path "/suite.up" is found. For anything else, a length of -1
                // sends a 404 with no body.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                OutputStream out = exchange.getResponseBody();
                if (found) {
                    out.write(body);
                }
                // Closing the body stream completes the exchange, including the 404 case.
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Downloader download(String path) throws Exception {
        ServerEntry entry = new ServerEntry();
        entry.url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
        Downloader d = new Downloader(entry);
        d.setListener(new ProgressListener() {
            public void onStart(String message) { events.add("start"); }
            public void onProgress(int percent, String message) { events.add("" + percent); }
            public void onComplete(String message) { events.add("complete"); }
            public void onFailure(String message) { events.add("failure"); }
        });
        d.start();
        // The join waits at most 10 seconds, and isDone then fails the test if the thread was
        // still running.
        d.join(10000);
        assertTrue(d.isDone());
        // Downloader.isAvailable() is expected to report true after a download has ended, whether
        // it succeeded or failed.
        assertTrue(Downloader.isAvailable());
        return d;
    }

    @Test
    public void downloadsIntoTheDataDirWithProgress() throws Exception {
        // The file name is expected to be the last segment of the URL path, placed in the data
        // directory.
        File file = new File(AppPaths.getDataDir(), "suite.up");
        try {
            Downloader d = download("/suite.up");
            assertEquals(file.getAbsoluteFile(), d.getFile().getAbsoluteFile());
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            assertEquals("start", events.get(0));
            // Only the last two events are checked, because how many progress events come before
            // 100 depends on how the body arrives in chunks.
            assertEquals("100", events.get(events.size() - 2));
            assertEquals("complete", events.get(events.size() - 1));
        } finally {
            // The delete runs even when an assertion fails, so no download is left in the shared
            // data directory.
            file.delete();
        }
    }

    @Test
    public void aFailedDownloadLeavesNoFile() throws Exception {
        Downloader d = download("/missing.up");
        // After a failure getFile returns null.
        assertNull(d.getFile());
        assertFalse(new File(AppPaths.getDataDir(), "missing.up").exists());
        assertEquals("failure", events.get(events.size() - 1));
    }
}
