/*
 * Checks ScreenUtils' rotation values and display size as Robolectric rotates the default display.
 * Device's rotation listener is the signal that each change has been seen. setUp installs the
 * application context through ContextHolder before building Device. tearDown returns the display
 * to ROTATION_0 portrait, then detaches the listener and releases Device, so each test starts in
 * natural orientation.
 */
package com.volcengine.cloudgame.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.Display;
import android.view.Surface;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;

/** ScreenUtils' rotation mapping and natural-orientation sizes, as rotations reach it through Device. */
@RunWith(RobolectricTestRunner.class)
public class ScreenUtilsTest {
    /**
     * Rotations reported by Device's listener; a blocking queue lets the test thread wait for them
     * with a timeout.
     */
    private final BlockingQueue<Integer> rotations = new LinkedBlockingQueue<>();
    private Device device;

    @Before
    public void setUp() {
        // Set first, so the context is in place when Device is constructed.
        ContextHolder.setContext(RuntimeEnvironment.getApplication());
        device = new Device();
        device.setRotationListener(rotations::add);
    }

    @After
    public void tearDown() throws Exception {
        // Puts the display back to portrait at ROTATION_0 before the listener is removed.
        rotate(Surface.ROTATION_0, "+port");
        device.setRotationListener(null);
        device.release();
    }

    private void rotate(int rotation, String qualifier) throws InterruptedException {
        // The qualifier reconfigures the display ("+land" or "+port") before the rotation value is
        // set, so size and rotation agree.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, qualifier);
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
        // Polls at most 100 × 20 ms = 2 seconds for ScreenUtils.getOrientation to report the new
        // rotation. On timeout it returns without failing, and the later asserts catch the
        // mismatch.
        for (int i = 0; i < 100 && ScreenUtils.getOrientation() != rotation; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void rotationsMapToDegreesAndSizesStayNatural() throws Exception {
        Point natural = null;
        // Each row holds the Surface rotation, the expected getRotation and the expected
        // getRtcRotation. For example, ROTATION_90 gives 270 and 270, ROTATION_180 gives 180 and
        // 0, and ROTATION_270 gives 90 and 270.
        int[][] expected = {{Surface.ROTATION_90, 270, 270}, {Surface.ROTATION_180, 180, 0}, {Surface.ROTATION_270, 90, 270}};
        for (int[] e : expected) {
            // Only the 180-degree case keeps the portrait qualifier; 90 and 270 are landscape.
            rotate(e[0], e[0] == Surface.ROTATION_180 ? "+port" : "+land");
            Integer heard;
            // Skips any other rotations in the queue. A 3-second wait with nothing arriving leaves
            // heard null, which fails the next assert.
            while ((heard = rotations.poll(3, TimeUnit.SECONDS)) != null && heard != e[0]) {
                // an intermediate change of the qualifiers
            }
            assertEquals(Integer.valueOf(e[0]), heard);
            assertEquals(e[1], ScreenUtils.getRotation());
            assertEquals(e[2], ScreenUtils.getRtcRotation());
            // The first row is ROTATION_90 in landscape. Its real size is swapped once to give the
            // portrait size that all three rows must report.
            if (natural == null) { // landscape now: the real size is swapped back to portrait
                Point real = new Point();
                ShadowDisplay.getDefaultDisplay().getRealSize(real);
                natural = new Point(real.y, real.x);
                assertTrue(real.toString(), real.x > real.y);
            }
            // getDisplaySize must give the natural portrait size whether the display is at 90, 180
            // or 270.
            assertEquals(natural, ScreenUtils.getDisplaySize());
        }
    }
}
