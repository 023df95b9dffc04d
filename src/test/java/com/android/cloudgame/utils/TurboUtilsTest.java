/*
 * Runs TurboUtils conversions on real files in a temporary folder and decodes the results with
 * javax.imageio. Also checks that AdrenoGpuStat returns fallback values when its sysfs files
 * cannot be read.
 */
package com.android.cloudgame.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.cloudgame.utils.AdrenoGpu.AdrenoGpuStat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TurboUtils on the turbo_utils stand-in (libpng, libjpeg-turbo); AdrenoGpuStat without its sysfs files. */
@RunWith(RobolectricTestRunner.class)
public class TurboUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pngBecomesJpegAndJpegIsHalved() throws Exception {
        // An 8 by 6 picture filled with pure red, so size and colour can both be checked after
        // conversion.
        BufferedImage red = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 6; y++) {
                red.setRGB(x, y, 0xFF0000);
            }
        }
        File png = new File(tmp.getRoot(), "shot.png");
        ImageIO.write(red, "png", png);
        File jpg = new File(tmp.getRoot(), "shot.jpg");
        // With the last argument true the source PNG is kept, as the next line checks; ScaleJpg
        // with false below removes its source.
        assertTrue(TurboUtils.PngToJpg(png.getPath(), jpg.getPath(), 1.0f, 90, true));
        assertTrue(png.exists());
        byte[] head = Files.readAllBytes(jpg.toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(0xFF, head[0] & 0xFF);
        assertEquals(0xD8, head[1] & 0xFF);
        BufferedImage out = ImageIO.read(jpg);
        assertEquals(8, out.getWidth());
        assertEquals(6, out.getHeight());
        int pixel = out.getRGB(4, 3);
        // JPEG is lossy, so the centre pixel is checked for red within a margin rather than for an
        // exact value.
        assertTrue(Integer.toHexString(pixel), (pixel >> 16 & 0xFF) > 200 && (pixel >> 8 & 0xFF) < 60 && (pixel & 0xFF) < 60);

        File half = new File(tmp.getRoot(), "half.jpg");
        // A scale of 0.5 turns 8 by 6 into 4 by 3.
        assertTrue(TurboUtils.ScaleJpg(jpg.getPath(), half.getPath(), 0.5f, 80, false));
        assertFalse(jpg.exists());
        out = ImageIO.read(half);
        assertEquals(4, out.getWidth());
        assertEquals(3, out.getHeight());

        // A missing input returns false and leaves no output, since shot.jpg was already removed
        // by the scale step.
        assertFalse(TurboUtils.PngToJpg(new File(tmp.getRoot(), "missing.png").getPath(), jpg.getPath(), 1.0f, 90, true));
        assertFalse(jpg.exists());
    }

    /** The sysfs files are absent here: every read falls back to "0". */
    @Test
    public void gpuStatFallsBackWithoutSysfs() {
        AdrenoGpuStat stat = new AdrenoGpuStat(true);
        assertEquals(0, stat.getGpuFrequency());
        assertEquals("0", stat.getGovernor());
        assertEquals(0, stat.getGpuUsage());
        assertEquals(0.0, stat.getTempGpuS0(), 0);
        assertEquals(0.0, stat.getTempGpuS1(), 0);
        // A stat built with false gives null for the governor instead of "0".
        assertNull(new AdrenoGpuStat(false).getGovernor());
    }
}
