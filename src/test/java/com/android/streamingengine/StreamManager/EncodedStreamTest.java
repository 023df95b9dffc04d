/*
 * Exercises two recording paths. EncodedVideoFrameObserver appends each encoded frame's bytes to a
 * whole-stream file, and to encoded.bitstream inside a capture directory for a set number of
 * frames. HevcCudaSingleptrEncoder takes raw NV12 frames by native address and hands back packed
 * buffers through pollEncodedBuffer. Frames are built from ASCII strings, so dumped files compare
 * directly as text. The observer checks depend on the order of start, stop and frames, and use
 * latches to count stop callbacks.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.mediaio.RTCEncodedVideoFrame;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sun.misc.Unsafe;

/** EncodedVideoFrameObserver's bitstream dumps; HevcCudaSingleptrEncoder on the native_record stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EncodedStreamTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only the ASCII payload matters to the assertions; the other constructor arguments are the
     * same fixed values for every frame.
     */
    private static RTCEncodedVideoFrame frame(String bytes) {
        return new RTCEncodedVideoFrame(ByteBuffer.wrap(bytes.getBytes(StandardCharsets.US_ASCII)), 0, 0, 4, 2, null, null, null);
    }

    /**
     * Reads the whole dump back as ASCII so it compares with the strings the frames were built
     * from.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    @Test
    public void observerDumpsEveryFrameAndTheFirstCountThenStops() throws Exception {
        File all = new File(tmp.getRoot(), "all.bitstream");
        File capture = new File(tmp.getRoot(), "cap");
        EncodedVideoFrameObserver observer = new EncodedVideoFrameObserver(all.getPath());
        // A count of 2 limits encoded.bitstream to the first two frames after start, while
        // all.bitstream keeps taking every frame.
        observer.setCapturePara(capture.getPath(), 2);
        // Starts at 2 so that, after the count runs out and stop is called twice, a remaining
        // count of 1 proves the callback ran exactly once.
        CountDownLatch stopped = new CountDownLatch(2);
        observer.setStopCb(stopped::countDown);
        // Sent before start, so it reaches neither file; neither dump begins with "early".
        observer.onLocalEncodedVideoFrame(StreamIndex.STREAM_INDEX_MAIN, frame("early"));
        observer.start();
        // A null frame after start is skipped without throwing and adds nothing to either file.
        observer.onLocalEncodedVideoFrame(StreamIndex.STREAM_INDEX_MAIN, null);
        for (String f : new String[] {"f1,", "f2,", "f3,"}) {
            observer.onLocalEncodedVideoFrame(StreamIndex.STREAM_INDEX_MAIN, frame(f));
        }
        // Checked before stop: f3 went only to the whole-stream file because the capture count of
        // 2 was already used up.
        assertEquals("f1,f2,", read(new File(capture, "encoded.bitstream")));
        observer.stop();
        // The second stop must not call back again, or the latch below would reach 0.
        observer.stop();
        // Frames after stop are dropped, which is why all.bitstream ends at f3.
        observer.onLocalEncodedVideoFrame(StreamIndex.STREAM_INDEX_MAIN, frame("late"));
        assertEquals("f1,f2,f3,", read(all));
        // Waiting 200 ms gives a late or duplicate callback time to arrive before the count is
        // read.
        assertFalse(stopped.await(200, TimeUnit.MILLISECONDS));
        assertEquals(1, stopped.getCount());

        // capture only: the count used up stops the observer by itself
        File only = new File(tmp.getRoot(), "only");
        // This path is the capture directory itself, and the file is written inside it as
        // encoded.bitstream; a count of 1 keeps only the first frame.
        EncodedVideoFrameObserver counted = new EncodedVideoFrameObserver(only.getPath(), 1);
        CountDownLatch done = new CountDownLatch(1);
        counted.setStopCb(done::countDown);
        counted.start();
        counted.onLocalEncodedVideoFrame(StreamIndex.STREAM_INDEX_MAIN, frame("g1"));
        // The callback is awaited rather than checked at once because the count is read while the
        // callback may still be pending.
        assertTrue(done.await(3, TimeUnit.SECONDS));
        // Sent after the self-stop, so the file must still hold only g1.
        counted.onLocalEncodedVideoFrame(StreamIndex.STREAM_INDEX_MAIN, frame("g2"));
        assertEquals("g1", read(new File(only, "encoded.bitstream")));

        // a paused observer still closes its files and calls back on stop
        EncodedVideoFrameObserver paused = new EncodedVideoFrameObserver(new File(tmp.getRoot(), "p").getPath(), 5);
        CountDownLatch closed = new CountDownLatch(1);
        paused.setStopCb(closed::countDown);
        paused.start();
        paused.pause();
        paused.stop();
        assertTrue(closed.await(3, TimeUnit.SECONDS));
    }

    /**
     * Gets sun.misc.Unsafe reflectively through theUnsafe and reads java.nio.Buffer's private
     * address field, which gives the native memory address of a direct buffer, because the encoder
     * takes frames as a raw pointer.
     */
    private static long address(ByteBuffer direct) throws Exception {
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Unsafe unsafe = (Unsafe) f.get(null);
        return unsafe.getLong(direct, unsafe.objectFieldOffset(Buffer.class.getDeclaredField("address")));
    }

    /** 4x2 NV12 frames with a pitch of 6 (two padding bytes a row) come back as packed 12-byte buffers in order. */
    @Test
    public void encoderTurnsPushedFramesIntoEncodedBuffers() throws Exception {
        HevcCudaSingleptrEncoder encoder = new HevcCudaSingleptrEncoder();
        // A 4x2 NV12 frame packs to 4*2 luma bytes plus 4*1 interleaved chroma bytes, 12 in all,
        // which is the size every polled buffer must have.
        encoder.openWithCudaContextPtr(0L, 4, 2, 30, 2000, "p4", "cbr", "main", false);
        // 18 bytes are 3 rows (2 luma, 1 chroma) at a pitch of 6.
        ByteBuffer frame = ByteBuffer.allocateDirect(18);
        for (int pts = 1; pts <= 2; pts++) {
            for (int i = 0; i < 18; i++) {
                // Columns 0-3 of each row get pts*20 + i (for pts 2, i = 7 gives 47); columns 4-5
                // get 99 as padding, which must not appear in the output.
                frame.put(i, (byte) (i % 6 < 4 ? pts * 20 + i : 99));
            }
            assertTrue(encoder.pushCudaNv12SingleptrAsync(address(frame), 6, pts * 1000L));
        }
        // A pitch of 3 is narrower than the width of 4, so the push is refused, and nothing is
        // queued, as the null poll after two buffers shows.
        assertFalse(encoder.pushCudaNv12SingleptrAsync(address(frame), 3, 3000L));
        for (int pts = 1; pts <= 2; pts++) {
            // Buffers come back in push order, each with the pts it was pushed with.
            EncodedBuffer out = encoder.pollEncodedBuffer();
            assertEquals(pts * 1000L, out.getPts());
            byte[] data = new byte[out.getData().remaining()];
            out.getData().get(data);
            byte[] packed = new byte[12];
            // Rebuilds the expected packed frame from the pitch-6 layout: i = 0..3, 6..9 and
            // 12..15 map to j = 0..11.
            for (int i = 0, j = 0; i < 18; i++) {
                if (i % 6 < 4) {
                    packed[j++] = (byte) (pts * 20 + i);
                }
            }
            assertArrayEquals(packed, data);
            out.free();
            // A second free of the same buffer must not throw.
            out.free();
        }
        // Once both buffers are drained, poll returns null instead of waiting.
        assertNull(encoder.pollEncodedBuffer());
        encoder.close();
        // After close, poll must throw IllegalStateException; the AssertionError is not one, so it
        // escapes the catch if poll returns normally.
        try {
            encoder.pollEncodedBuffer();
            throw new AssertionError("poll after close");
        } catch (IllegalStateException expected) {
        }
    }
}
