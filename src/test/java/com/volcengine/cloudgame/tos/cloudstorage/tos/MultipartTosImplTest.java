/*
 * Tests drive the shared MultipartTosImpl singleton through init, uploadMultipart,
 * completeMultipartUpload, abortMultipartUpload and clear, with a temporary folder as the store,
 * where a finished object appears as the file bucket/<key>. They also check the event body that
 * sendPostRequest sends to a local HttpServer. Every upload call needs a prior init, and clear
 * ends that state, so each test starts with init. tearDown clears the singleton and stops the
 * server so the next test starts empty.
 */
package com.volcengine.cloudgame.tos.cloudstorage.tos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MultipartTosImpl on the object store stand-in (a temporary folder), and its event POST. */
@RunWith(RobolectricTestRunner.class)
public class MultipartTosImplTest {
    /**
     * A fresh folder for each test; its root is the first init argument, and object() reads
     * results back from root/bucket/<key>.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * getInstance returns one object for all tests, so the parts and upload of one test would
     * reach the next without the clear in tearDown.
     */
    private final MultipartTosImpl tos = MultipartTosImpl.getInstance();
    private HttpServer server;

    @After
    public void tearDown() {
        tos.clear();
        // Only the first test creates a server; the others leave the field null.
        if (server != null) {
            // A delay of 0 stops the server at once and frees its port.
            server.stop(0);
        }
    }

    private void init(String key) {
        // Only the object key changes between tests; "bucket" must match the folder name that
        // object() reads.
        tos.init(tmp.getRoot().getPath(), "cn-north-1", "ak", "sk", "", "bucket", key);
    }

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Files.readAllBytes throws when the object was never written, so a missing upload fails the
     * test here.
     */
    private String object(String key) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "bucket/" + key).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void uploadsPartsCompletesAndPostsTheEvent() throws Exception {
        init("saves/a.bin");
        // Parts 1 and 2 go in with upload, and part 3 comes with complete, so the object is "one-"
        // + "two-" + "three" = "one-two-three".
        assertTrue(tos.uploadMultipart(b("one-"), 1));
        assertTrue(tos.uploadMultipart(b("two-"), 2));
        assertTrue(tos.completeMultipartUpload(b("three"), 3));
        assertEquals("one-two-three", object("saves/a.bin"));
        tos.clear();
        // After clear there is no initialised upload, so a further part is refused with false.
        assertFalse(tos.uploadMultipart(b("late"), 4));

        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which the test reads back from getAddress for
        // the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Joins the X-Task header, a space and the body into one string, so a single poll
            // checks both the extra headers and the JSON.
            posts.add(exchange.getRequestHeaders().getFirst("X-Task") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The singleton map becomes request headers, as the X-Task value "t18" received by the
        // handler shows.
        tos.sendPostRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/event", "UploadDone", "room18",
                "task18", 0, null, Collections.singletonMap("X-Task", "t18"));
        // Waits up to 5 seconds, so the test still passes if the request is sent on another
        // thread.
        String post = posts.poll(5, TimeUnit.SECONDS);
        assertTrue(post, post.startsWith("t18 {"));
        // substring(4) skips "t18 ", which is three characters and a space, leaving the JSON
        // object.
        JSONObject event = new JSONObject(post.substring(4));
        assertEquals("UploadDone", event.getString("EventType"));
        assertEquals("", event.getString("EventId"));
        // EventData holds JSON as a string inside the outer object, so it is parsed a second time.
        JSONObject data = new JSONObject(event.getString("EventData"));
        assertEquals("room18", data.getString("RoomId"));
        assertEquals("task18", data.getString("TaskId"));
        assertEquals(0, data.getInt("Code"));
        assertEquals("", data.getString("ErrorMessage"));
    }

    /** The same part number again replaces the part; complete writes the parts in number order. */
    @Test
    public void aRepeatedPartReplacesTheEarlierOneAndPartsJoinInOrder() throws Exception {
        init("b.bin");
        // Parts arrive as 2, then 1, then 1 again. The second part 1, "aa", replaces "AA", so the
        // result is "aa" + "BB".
        assertTrue(tos.uploadMultipart(b("BB"), 2));
        assertTrue(tos.uploadMultipart(b("AA"), 1));
        assertTrue(tos.uploadMultipart(b("aa"), 1));
        // Part 3 is empty both in upload and in complete. uploadedParts must still hold only parts
        // 1 and 2, so an empty part is not kept.
        assertTrue(tos.uploadMultipart(new byte[0], 3));
        assertTrue(tos.completeMultipartUpload(new byte[0], 3));
        assertEquals(2, tos.uploadedParts.size());
        assertEquals("aaBB", object("b.bin"));
    }

    /** Abort drops the upload on the store, so it cannot complete; after clear nothing runs without init. */
    @Test
    public void abortAndClearEndTheUpload() throws Exception {
        init("c.bin");
        assertTrue(tos.uploadMultipart(b("x"), 1));
        // Once aborted, complete must fail and no object file may appear.
        tos.abortMultipartUpload();
        assertFalse(tos.completeMultipartUpload(new byte[0], 2));
        assertFalse(new File(tmp.getRoot(), "bucket/c.bin").exists());
        tos.clear();
        assertTrue(tos.uploadedParts.isEmpty());
        // After clear, complete and abort must both run without an init: complete returns false
        // and abort does nothing harmful.
        assertFalse(tos.completeMultipartUpload(b("y"), 1));
        tos.abortMultipartUpload();
        init("d.bin");
        // With no parts and an empty final part, complete reports success yet writes no object
        // file.
        assertTrue(tos.completeMultipartUpload(new byte[0], 1));
        assertFalse(new File(tmp.getRoot(), "bucket/d.bin").exists());
        // a final part the store refuses leaves the upload incomplete
        assertTrue(tos.uploadMultipart(b("x"), 1));
        // Part number 0 is refused, so complete returns false and the object is still absent.
        assertFalse(tos.completeMultipartUpload(b("y"), 0));
        assertFalse(new File(tmp.getRoot(), "bucket/d.bin").exists());
    }
}
