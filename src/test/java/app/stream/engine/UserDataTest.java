/*
 * Runs the engine's user data download and upload against an in-process HttpServer on a random
 * loopback port, which setUp hands to the engine through the debug.cloudgame.gateway system
 * property before creating it. The download handler serves a fixed 40000-byte payload and parks
 * after the first half on a latch. While a transfer is mid-flight, a test can move the Robolectric
 * clock or stop the engine, then release the rest by counting down go. Progress reports reach the
 * reports queue through the result handler registered in setUp, and tests poll them in order after
 * the call returns.
 */
package app.stream.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.volcengine.cloudgame.cgengine.AudioCaptureType;
import com.volcengine.cloudgame.cgengine.PodInfo;
import com.volcengine.cloudgame.cgengine.StreamingEngine;
import com.volcengine.cloudgame.cgengine.UserDataResult;
import com.volcengine.cloudgame.cgengine.VideoCaptureType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** User data download and upload against a gateway on 127.0.0.1; timeout and stop. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {
    /**
     * Bytes written before the download handler waits. The payload is twice this, so a client sees
     * 20000 bytes first and 40000 in all.
     */
    private static final int HALF = 20000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] payload = new byte[2 * HALF];
    /**
     * Unbounded queue filled by the engine's result handler on its own threads; the tests read it
     * with timed polls.
     */
    private final BlockingQueue<UserDataResult> reports = new LinkedBlockingQueue<>();
    /**
     * Serves both the HttpServer's exchanges and the background engine calls. shutdownNow in
     * tearDown interrupts any of them still blocked.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool();
    /**
     * Counted down only in tearDown, so a handler waiting on it stays silent until its 10 s limit
     * or the end of the test.
     */
    private final CountDownLatch never = new CountDownLatch(1);
    /** Lets the served file's second half (or the upload's body read) go. */
    private volatile CountDownLatch go = new CountDownLatch(1);
    /**
     * Written on a server thread and read by the test thread, hence volatile. uploadHeaders
     * turning non-null also tells the test that the request has arrived.
     */
    private volatile Headers uploadHeaders;
    private volatile String uploadQuery;
    private volatile byte[] uploadBody;
    private HttpServer server;
    private CloudGameEngine engine;

    @Before
    public void setUp() throws IOException {
        // i * 31 + 7 truncated to a byte gives a varied pattern (index 1 gives 38), so a chunk
        // written at the wrong offset changes the bytes compared.
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 31 + 7);
        }
        // Port 0 lets the OS pick a free port, read back below for the gateway URL; backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(threads);
        server.createContext("/userdata/download", this::download);
        server.createContext("/userdata/upload", this::upload);
        server.start();
        // Set before the engine is created so its gateway points at this server's actual port.
        SystemProperties.set("debug.cloudgame.gateway", "http://127.0.0.1:" + server.getAddress().getPort());
        engine = (CloudGameEngine) StreamingEngine.create(RuntimeEnvironment.getApplication(), new PodInfo("pod-data", "bytedance"),
                new TestHost.Handle(), "{}", VideoCaptureType.VIDEO_CAPTURE_OUTER, AudioCaptureType.AUDIO_CAPTURE_OUTER);
        // The second argument is the report interval in ms, matching the 100 ms the tests advance
        // the clock for one report.
        engine.setUserDataResultHandler(reports::add, 100);
    }

    @After
    public void tearDown() {
        // Both latches are released before stopping the server, so no handler is left parked for
        // its full 10 s after the test.
        never.countDown();
        go.countDown();
        server.stop(0);
        threads.shutdownNow();
        // The engine is a static singleton, so it is destroyed here and each test creates its own.
        StreamingEngine.destroy();
    }

    /** archive_uri "half": half the file, then the rest once go; "err": 500; "late": no answer; "stall": half only. */
    private void download(HttpExchange exchange) throws IOException {
        // Captures the latch current at request time, so a later startDownload that replaces go
        // cannot free this exchange.
        CountDownLatch rest = go;
        // For a query such as archive_uri=half this leaves just "half", which selects the
        // behaviour below.
        String uri = exchange.getRequestURI().getQuery().replace("archive_uri=", "");
        try (OutputStream out = exchange.getResponseBody()) {
            if (uri.equals("err")) {
                // A length of -1 sends the 500 with no body.
                exchange.sendResponseHeaders(500, -1);
                return;
            }
            if (uri.equals("late")) {
                // Headers are held back for up to 10 s, far longer than the 300 ms read timeout
                // the test passes, so the client gives up first.
                never.await(10, TimeUnit.SECONDS);
            }
            // The fixed length of 40000 is declared up front, even though only half follows before
            // the wait.
            exchange.sendResponseHeaders(200, payload.length);
            out.write(payload, 0, HALF);
            // The flush pushes the first half to the client so startDownload can see 20000 bytes
            // on disk.
            out.flush();
            (uri.equals("stall") ? never : rest).await(10, TimeUnit.SECONDS);
            out.write(payload, HALF, HALF);
        } catch (InterruptedException | IOException e) {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        // Headers and query are recorded before the wait, so the test can tell the upload has
        // started while the body is still unread.
        uploadHeaders = exchange.getRequestHeaders();
        uploadQuery = exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery();
        try {
            // The body is not read until go. A 16 MiB body overfills the socket buffers, so the
            // client's write blocks here and the upload stays in progress while the test moves the
            // clock.
            go.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return;
        }
        uploadBody = exchange.getRequestBody().readAllBytes();
        // A length of 2 matches the two-byte "{}" body written next.
        exchange.sendResponseHeaders(200, 2);
        exchange.getResponseBody().write("{}".getBytes());
        exchange.close();
    }

    /**
     * Gives each download a fresh go latch and a new empty file, which must not already exist.
     * Starts the download on the pool, then polls for up to 3 s until the first half is on disk,
     * so the caller knows the transfer is parked mid-file.
     */
    private Future<Integer> startDownload(String uri, File file, int readTimeoutMs) throws Exception {
        go = new CountDownLatch(1);
        assertTrue(file.createNewFile());
        Future<Integer> result = threads.submit(() -> engine.dataDownload(uri, file.getPath(), 2000, readTimeoutMs));
        for (long end = System.currentTimeMillis() + 3000; file.length() < HALF && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        assertEquals(HALF, file.length());
        return result;
    }

    @Test
    public void downloadWritesTheFileWithProgressReportsAndGivesErrorCodes() throws Exception {
        File file = new File(tmp.getRoot(), "save.bin");
        // An empty archive URI gives -1, a 500 answer gives -2, and no answer within the 300 ms
        // read timeout gives -4.
        assertEquals(-1, engine.dataDownload("", file.getPath(), 1000, 1000));
        assertEquals(-2, engine.dataDownload("err", file.getPath(), 1000, 1000));
        assertEquals(-4, engine.dataDownload("late", file.getPath(), 1000, 300));

        Future<Integer> result = startDownload("half", file, 2000);
        // Moves the clock by one report interval while the download is parked, so a progress
        // report is due once the rest arrives.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100)); // one report interval
        go.countDown();
        assertEquals(0, (int) result.get(5, TimeUnit.SECONDS));
        assertArrayEquals(payload, Files.readAllBytes(file.toPath()));
        UserDataResult progress = reports.poll(1, TimeUnit.SECONDS);
        // This report carries totalBytes 0 and more than half the bytes completed; the final
        // report below carries 40000 for both counts.
        assertEquals("user_data_download half 0", progress.taskStatus + " " + progress.archiveUri + " " + progress.totalBytes);
        assertTrue(progress.completedBytes > HALF && progress.completedBytes <= payload.length);
        UserDataResult done = reports.poll(1, TimeUnit.SECONDS);
        assertEquals(payload.length + " " + payload.length, done.totalBytes + " " + done.completedBytes);
        // Exactly two reports are expected: one progress report and one completion report.
        assertEquals(0, reports.size());
    }

    @Test
    public void downloadTimesOutAndStopInterruptsIt() throws Exception {
        File file = new File(tmp.getRoot(), "save.bin");
        // more than the read timeout from the first byte to the last
        Future<Integer> result = startDownload("half", file, 2000);
        // 2001 ms on the shadow clock is past the 2000 ms read timeout counted from first byte to
        // last, so even the full file ends in -4.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2001));
        go.countDown();
        assertEquals(-4, (int) result.get(5, TimeUnit.SECONDS));

        // a stop from another thread ends the running download, returns, and lets the next one run
        result = startDownload("half", new File(tmp.getRoot(), "save2.bin"), 5000);
        // The stop runs on another thread with a 10000 argument. The loop waits until
        // downloadEnabled drops to false, showing the stop has begun, before the server releases
        // the rest. The download then returns -4, the stop returns, and downloadEnabled is true
        // again for the next download.
        Future<?> stop = threads.submit(() -> engine.dataDownloadStop(10000));
        for (long end = System.currentTimeMillis() + 3000; engine.downloadEnabled && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        go.countDown();
        assertEquals(-4, (int) result.get(3, TimeUnit.SECONDS));
        stop.get(3, TimeUnit.SECONDS);
        assertTrue(engine.downloadEnabled);

        // the rest of the file does not come within the read timeout
        assertEquals(-4, engine.dataDownload("stall", file.getPath(), 1000, 300));
    }

    @Test
    public void uploadPostsTheFileAsMultipartWithTheAuthHeaders() throws Exception {
        File file = tmp.newFile("save.bin");
        // 16 << 20 is 16777216 bytes.
        byte[] data = new byte[16 << 20]; // more than the socket buffers hold, so the upload waits for the server
        // Tiles the 40000-byte payload. The last copy is cut to 16777216 - 419 * 40000 = 17216
        // bytes by the Math.min.
        for (int i = 0; i < data.length; i += payload.length) {
            System.arraycopy(payload, 0, data, i, Math.min(payload.length, data.length - i));
        }
        Files.write(file.toPath(), data);
        // An empty archive URI gives -1; a file that does not exist gives -2.
        assertEquals(-1, engine.dataUpload("", file.getPath()));
        assertEquals(-2, engine.dataUpload("game/save", new File(tmp.getRoot(), "none.bin").getPath()));

        Future<Integer> result = threads.submit(() -> engine.dataUpload("game/save", file.getPath()));
        // Waits until the server holds the request headers, which means the upload is under way
        // and blocked on the unread body.
        for (long end = System.currentTimeMillis() + 3000; uploadHeaders == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        // One report interval passes while the body is blocked, so a partial progress report is
        // produced.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        go.countDown();
        assertEquals(0, (int) result.get(10, TimeUnit.SECONDS));
        assertEquals("POST archive_uri=game/save", uploadQuery);
        assertTrue(uploadHeaders.getFirst("Agw-Auth").startsWith("HMAC-SHA256 "));
        assertEquals("UNSIGNED-PAYLOAD", uploadHeaders.getFirst("Agw-Auth-Content"));
        String type = uploadHeaders.getFirst("Content-Type");
        assertTrue(type.startsWith("multipart/form-data;boundary="));
        String boundary = type.substring(type.indexOf('=') + 1);
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets into the
        // body.
        String head = new String(uploadBody, 0, 300, "ISO-8859-1");
        // The file bytes start right after the blank line that ends the part headers.
        int start = head.indexOf("\r\n\r\n") + 4;
        assertTrue(head.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""));
        assertArrayEquals(data, Arrays.copyOfRange(uploadBody, start, start + data.length));
        // After the file bytes come CRLF, the closing boundary with its trailing "--", and a final
        // CRLF, and nothing else.
        assertEquals("\r\n--" + boundary + "--\r\n", new String(uploadBody, start + data.length, uploadBody.length - start - data.length, "ISO-8859-1"));

        UserDataResult progress = reports.poll(1, TimeUnit.SECONDS);
        assertEquals("user_data_upload " + data.length, progress.taskStatus + " " + progress.totalBytes);
        // The progress report is partial: more than zero bytes done and fewer than the whole file.
        assertTrue(progress.completedBytes > 0 && progress.completedBytes < data.length);
        UserDataResult done = reports.poll(1, TimeUnit.SECONDS);
        assertEquals(data.length, done.completedBytes);
    }
}
