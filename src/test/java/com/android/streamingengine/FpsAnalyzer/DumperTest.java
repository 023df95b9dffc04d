/*
 * Tests YuvDumper's raw append mode and its NV12-to-NV21 conversion, plus TextureDumper's argument
 * checks. Runs under a Robolectric shadow that replaces YuvImage.compressToJpeg. The shadow keeps
 * a copy of the picture handed to YuvImage in a static field. tearDown clears that field and the
 * WebP switch, both static, so neither carries into the next test.
 */
package com.android.streamingengine.FpsAnalyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * YuvDumper and TextureDumper. YuvImage's JPEG step is native and Robolectric has no
 * shadow for it, so no WebP can be written here; the shadow below keeps the NV21 picture the
 * dumper hands to YuvImage and reports the compression as failed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DumperTest.KeptYuvImage.class)
public class DumperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Implements(YuvImage.class)
    public static class KeptYuvImage {
        /**
         * Static so the test can read what the last YuvImage held; cloned so later writes to the
         * dumper's array cannot change it.
         */
        static byte[] last;
        @RealObject
        YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            last = real.getYuvData().clone();
            // Reporting failure means no compressed output is produced.
            return false;
        }
    }

    @After
    public void tearDown() {
        YuvDumper.setEnableYuvToWebp(false);
        KeptYuvImage.last = null;
    }

    @Test
    public void rawDumpsWriteAndAppend() throws Exception {
        File raw = new File(tmp.getRoot(), "frame.nv21");
        // The first write has no append flag; the next two append, including the overload with
        // frame sizes, which in raw mode still just appends bytes.
        YuvDumper.dumpYuvData(new byte[] {1, 2, 3}, raw.getPath());
        YuvDumper.dumpYuvData(ByteBuffer.wrap(new byte[] {4, 5}), raw.getPath(), true);
        YuvDumper.dumpYuvData(new byte[] {6}, raw.getPath(), true, 4, 4, 0);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, Files.readAllBytes(raw.toPath()));
        // An empty array with append false leaves the file at 6 bytes, so empty data does not
        // truncate it.
        YuvDumper.dumpYuvData(new byte[0], raw.getPath(), false);
        assertEquals(6, raw.length());
    }

    /** A 4x2 NV12 frame: 8 luma bytes then one row of U,V pairs; stride 6 adds two padding bytes a row. */
    @Test
    public void webpModeTurnsNv12IntoNv21() {
        YuvDumper.setEnableYuvToWebp(true);
        // Luma bytes 1 to 8, then the U,V pairs (10,20) and (11,21); NV21 stores them V first,
        // giving 20,10,21,11.
        byte[] packed = {1, 2, 3, 4, 5, 6, 7, 8, 10, 20, 11, 21};
        File path = new File(tmp.getRoot(), "shot.nv21");
        // Stride 4 for the 4 by 2 frame, so there is no row padding.
        YuvDumper.dumpYuvData(packed, path.getPath(), false, 4, 4, 2);
        byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11};
        assertArrayEquals(nv21, KeptYuvImage.last);

        // Each 6-byte row holds 4 data bytes and 2 zeros, across two luma rows and one chroma row.
        // The same NV21 result shows the padding is stripped.
        byte[] padded = {1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0, 10, 20, 11, 21, 0, 0};
        YuvDumper.dumpYuvData(ByteBuffer.wrap(padded), path.getPath(), false, 6, 4, 2);
        assertArrayEquals(nv21, KeptYuvImage.last);
        // With compression reported as failed, neither the raw file nor a WebP file is left
        // behind.
        assertFalse(path.exists());
        assertFalse(new File(tmp.getRoot(), "shot.webp").exists());
    }

    /**
     * Robolectric's GL shadow reports every framebuffer complete and reads no pixels, so the dump
     * runs through to a file in a new folder; what the pixels hold needs a device.
     */
    @Test
    public void textureDumpRejectsBadArgumentsAndWritesTheFile() {
        File png = new File(tmp.getRoot(), "dumps/tex.png");
        // A texture id of 0 or a width of 0 is rejected before any file is created.
        assertFalse(TextureDumper.dumpTextureOESToFile(0, 16, 16, png.getPath()));
        assertFalse(TextureDumper.dumpTextureOESToFile(5, 0, 16, png.getPath()));
        assertFalse(png.exists());
        // The dumps folder does not exist beforehand, so a true result also shows it is created.
        assertTrue(TextureDumper.dumpTextureOESToFile(5, 16, 16, png.getPath()));
        assertTrue(png.length() > 0);
    }
}
