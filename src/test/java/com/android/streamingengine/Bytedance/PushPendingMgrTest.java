/*
 * Exercises the FrameInfoManager pool and PushPendingMgr's pending queue with plain FrameInfo
 * objects. Checks which frames move between the queue, the last-frame slot and the pool, and when
 * their buffers are dropped. Also checks FrameStatistics' rate, computed once per hundred frames.
 */
package com.android.streamingengine.Bytedance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.volcengine.cloudgame.videocapture.FrameInfoManager;
import com.volcengine.cloudgame.videocapture.FrameInfoManager.FrameInfo;
import com.volcengine.cloudgame.videocapture.FrameInfoManager.FrameStatistics;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The FrameInfoManager pool, FrameStatistics and PushPendingMgr. */
@RunWith(RobolectricTestRunner.class)
public class PushPendingMgrTest {
    /**
     * Both buffers are set so the tests can see a release as these fields turning null.
     */
    private static FrameInfo frame() {
        FrameInfo f = new FrameInfo();
        f.buffer = ByteBuffer.allocate(4);
        f.extentBuffer = ByteBuffer.allocate(1);
        return f;
    }

    /** The first frame starts the clock; the 100th gives the rate of that window, kept until the next. */
    @Test
    public void statisticsGiveTheRateOfEachHundredFrames() throws Exception {
        FrameStatistics stats = new FrameStatistics("capture");
        long start = System.currentTimeMillis();
        assertEquals(0, stats.onFrame());
        // The 50 ms sleep makes the window at least 50 ms, so the rate can be at most 100000 / 50
        // = 2000 fps.
        Thread.sleep(50);
        for (int i = 2; i < 100; i++) {
            // Dropped frames do not stop the count; the 99 onFrame calls up to here all return 0.
            stats.dropFrame();
            assertEquals(0, stats.onFrame());
        }
        int fps = stats.onFrame();
        long elapsed = System.currentTimeMillis() - start;
        // The rate is 100 frames over the window's milliseconds, and elapsed is measured after the
        // window closes, so it bounds the rate from below. For example, a 60 ms elapsed time
        // allows 1666 to 2000 fps.
        assertTrue(fps + " fps in " + elapsed + " ms", fps >= 100000 / elapsed && fps <= 100000 / 50);
        assertEquals(fps, stats.onFrame());
        stats.reset();
        assertEquals(0, stats.onFrame());
    }

    /**
     * The pool gives back what was recycled, up to its size; the pending queue keeps at most its
     * size, and each recycle sends the frame before the current one back to the pool.
     */
    @Test
    public void pendingFramesReturnToThePoolWhenReplaced() {
        FrameInfoManager pool = new FrameInfoManager(1);
        // A new pool of size 1 starts empty.
        assertNull(pool.obtain());
        PushPendingMgr pending = new PushPendingMgr(pool, 2);
        // Recycling an empty queue leaves no last frame.
        pending.recycle();
        assertNull(pending.getLastVideoFrame());
        FrameInfo a = frame(), b = frame(), c = frame();
        pending.add(a);
        pending.add(b);
        pending.add(c);
        // Three adds into a queue of size 2 leave two frames pending.
        assertEquals(2, pending.size());
        pending.recycle();
        // The first recycle makes a the last frame without touching the pool. The second makes b
        // the last and sends a to the pool, which is then full and refuses one more frame.
        assertSame(a, pending.getLastVideoFrame());
        assertEquals(0, pool.size());
        pending.recycle();
        assertSame(b, pending.getLastVideoFrame());
        assertFalse(pool.recycle(frame()));
        assertSame(a, pool.obtain());

        pending.add(c);
        // clear empties the queue, drops the last frame and nulls the buffers of the frames it
        // held.
        pending.clear();
        assertNull(pending.getLastVideoFrame());
        assertEquals(0, pending.size());
        assertNull(b.buffer);
        assertNull(c.extentBuffer);
        pending.add(a);
        // release nulls the buffers of a, which was taken out of the pool, and does not put it
        // back.
        pending.release();
        assertNull(a.buffer);
        assertEquals(0, pool.size());
    }
}
