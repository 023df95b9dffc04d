/*
 * Writes YUV video frames to files for debugging, either as raw bytes or, when the static flag is
 * set and a size is given, as a lossy WebP image. ByteBuffer overloads copy the remaining bytes
 * into an array and defer to the byte-array overloads, which check the data and path before
 * writing. The WebP route turns NV12 into NV21 by swapping the chroma byte pairs, and removes
 * stride padding when needed. It then encodes a JPEG through YuvImage, decodes that to a Bitmap
 * and re-encodes it as WebP next to the raw path.
 */
package com.android.streamingengine.FpsAnalyzer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * YUV数据导出工具类
 * 支持直接导出NV21纯数据或转换为WebP格式
 */
public class YuvDumper {
    private static final String TAG = "VideoFrameDumper";

    /**
     * volatile so a value set from one thread is seen by dumping threads; it only affects the
     * six-argument overloads.
     */
    private static volatile boolean sEnableYuvToWebp = false;

    private static final int WEBP_QUALITY = 90;

    public static void setEnableYuvToWebp(boolean enable) {
        sEnableYuvToWebp = enable;
        android.util.Log.i(TAG, "setEnableYuvToWebp: " + enable);
    }

    public static boolean isEnableYuvToWebp() {
        return sEnableYuvToWebp;
    }

    /**
     * Reads from the current position to the limit and advances the position, so the caller's
     * buffer is left consumed.
     */
    private static byte[] extractBytes(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }

    private static void writeRawNv21(byte[] yuvData, String filePath, boolean needDumpContinue) {
        // The boolean is FileOutputStream's append flag: true adds this frame after earlier ones,
        // false truncates the file first. Failures are logged, not thrown.
        try (FileOutputStream fos = new FileOutputStream(filePath, needDumpContinue)) {
            fos.write(yuvData);
            fos.flush();
            Log.d(TAG, "writeRawNv21 success -> " + filePath + " size=" + yuvData.length);
        } catch (IOException e) {
            Log.e(TAG, "writeRawNv21 failed: " + e.getMessage(), e);
        }
    }

    /**
     * 将YUV数据导出到文件
     *
     * @param yuvData       YUV数据数组
     * @param filePath      保存文件路径
     * @param needDumpContinue true: 追加写入，false: 覆盖写入
     */
    public static void dumpYuvData(byte[] yuvData, String filePath, boolean needDumpContinue) {
        if (yuvData == null || yuvData.length == 0) {
            Log.e(TAG, "dumpYuvData: yuvData is null or empty");
            return;
        }

        if (filePath == null || filePath.isEmpty()) {
            Log.e(TAG, "dumpYuvData: file path is empty");
            return;
        }

        writeRawNv21(yuvData, filePath, needDumpContinue);
    }

    public static void dumpYuvData(ByteBuffer yuvBuffer, String filePath, boolean needDumpContinue) {
        if (yuvBuffer == null) {
            Log.e(TAG, "dumpYuvData: buffer is null");
            return;
        }
        dumpYuvData(extractBytes(yuvBuffer), filePath, needDumpContinue);
    }

    /**
     * 将YUV数据导出到文件（默认覆盖模式）
     *
     * @param yuvData  YUV数据数组
     * @param filePath 保存文件路径
     */
    public static void dumpYuvData(byte[] yuvData, String filePath) {
        dumpYuvData(yuvData, filePath, false);
    }

    /**
     * 将YUV数据导出到文件（带Stride页对齐支持）
     *
     * @param yuvData         YUV数据数组（可能包含Stride填充）
     * @param filePath        保存文件路径
     * @param needDumpContinue  true: 追加写入，false: 覆盖写入
     * @param stride          帧行字节数（包含页对齐填充时使用）
     * @param width           源图像宽度（用于转换模式）
     * @param height          源图像高度（用于转换模式）
     */
    public static void dumpYuvData(byte[] yuvData, String filePath, boolean needDumpContinue,
                                   int stride, int width, int height) {
        if (yuvData == null || yuvData.length == 0) {
            Log.e(TAG, "dumpYuvData: yuvData is null or empty");
            return;
        }

        if (filePath == null || filePath.isEmpty()) {
            Log.e(TAG, "dumpYuvData: file path is empty");
            return;
        }

        // Both dimensions must be positive for the conversion; otherwise, or with the flag off,
        // the raw bytes are written unchanged. The WebP file is opened fresh on each call, so
        // needDumpContinue has no effect on that route.
        if (sEnableYuvToWebp && width > 0 && height > 0) {
            String webpPath = nv21PathToWebpPath(filePath);
            convertYuvToWebp(yuvData, stride, width, height, webpPath);
        } else {
            writeRawNv21(yuvData, filePath, needDumpContinue);
        }
    }

    public static void dumpYuvData(ByteBuffer yuvBuffer, String filePath, boolean needDumpContinue,
                                   int stride, int width, int height) {
        if (yuvBuffer == null) {
            Log.e(TAG, "dumpYuvData: buffer is null");
            return;
        }
        dumpYuvData(extractBytes(yuvBuffer), filePath, needDumpContinue, stride, width, height);
    }

    /**
     * 将 YUV 数据转换为 WebP 格式并保存
     * 流程：NV12 → NV21 → YuvImage → JPEG → Bitmap → WebP
     * WebP 为有损压缩（quality=WEBP_QUALITY）
     */
    private static void convertYuvToWebp(byte[] yuvData, int stride, int width, int height, String webpPath) {
        try {
            byte[] nv21Data = yuvData;
            // When rows carry padding, a new tightly packed NV21 array is built. Otherwise the
            // caller's array is changed in place, and its chroma bytes are in VU order after this
            // call.
            if (stride != width) {
                nv21Data = stripPaddingAndConvertNv12ToNv21(nv21Data, stride, width, height);
            } else {
                swapUvInPlace(nv21Data, width * height);
            }

            YuvImage yuvImage = new YuvImage(nv21Data, ImageFormat.NV21, width, height, null);
            // A quarter of the pixel count is only the starting capacity; the stream grows as the
            // JPEG needs.
            ByteArrayOutputStream jpegStream = new ByteArrayOutputStream(width * height / 4);
            boolean ok = yuvImage.compressToJpeg(
                    new Rect(0, 0, width, height),
                    100,
                    jpegStream
            );
            if (!ok) {
                Log.e(TAG, "convertYuvToWebp: compressToJpeg failed");
                return;
            }
            byte[] jpegBytes = jpegStream.toByteArray();
            jpegStream = null;

            Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
            jpegBytes = null;
            if (bitmap == null) {
                Log.e(TAG, "convertYuvToWebp: decodeByteArray returned null");
                return;
            }

            try (FileOutputStream fos = new FileOutputStream(webpPath)) {
                // WEBP_LOSSY exists only from API 30 (R), so older releases fall back to the WEBP
                // format constant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, WEBP_QUALITY, fos);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.WEBP, WEBP_QUALITY, fos);
                }
                fos.flush();
            } finally {
                // Recycled in finally so the bitmap's pixel memory is freed even if the write
                // throws.
                bitmap.recycle();
            }

            Log.d(TAG, "convertYuvToWebp success -> " + webpPath);

        } catch (IOException e) {
            Log.e(TAG, "convertYuvToWebp failed: " + e.getMessage(), e);
        }
    }

    private static void swapUvInPlace(byte[] yuvData, int uvOffset) {
        // Swaps each byte pair after the Y plane, turning UV into VU; the length-1 bound leaves a
        // trailing odd byte unchanged. For a 4x2 frame the Y plane is 8 bytes, and bytes 8..11 go
        // from UVUV to VUVU.
        for (int i = uvOffset; i < yuvData.length - 1; i += 2) {
            byte tmp = yuvData[i];
            yuvData[i] = yuvData[i + 1];
            yuvData[i + 1] = tmp;
        }
    }

    private static byte[] stripPaddingAndConvertNv12ToNv21(byte[] nv12Data, int stride, int width, int height) {
        int ySize = width * height;
        int uvHeight = height / 2;
        // Output is tightly packed 4:2:0: width*height luma bytes plus half that for chroma, so
        // 1280x720 gives 921600+460800=1382400 bytes.
        byte[] nv21Data = new byte[ySize + (ySize / 2)];

        // 复制 Y 分量，去除 padding
        for (int row = 0; row < height; row++) {
            // Each luma row starts at row*stride in the source but at row*width in the output;
            // with stride 1536 and width 1280, the last 256 bytes of each source row are skipped.
            System.arraycopy(nv12Data, row * stride, nv21Data, row * width, width);
        }

        // NV12(UV交错) → NV21(VU交错)
        int nv12UvOffset = stride * height;
        // The source chroma plane starts after height padded rows (stride*height, 1105920 in the
        // example above), while the output chroma plane starts right after the tight Y plane.
        int nv21UvOffset = ySize;
        for (int row = 0; row < uvHeight; row++) {
            int srcRowStart = nv12UvOffset + row * stride;
            int dstRowStart = nv21UvOffset + row * width;
            for (int col = 0; col < width; col += 2) {
                // Each column pair is written swapped, V first then U, and only the first width
                // bytes of each padded chroma row are read.
                nv21Data[dstRowStart + col] = nv12Data[srcRowStart + col + 1];
                nv21Data[dstRowStart + col + 1] = nv12Data[srcRowStart + col];
            }
        }

        return nv21Data;
    }

    private static String nv21PathToWebpPath(String nv21Path) {
        // Replaces a trailing .nv21 with .webp, so a.nv21 becomes a.webp; any other path gets
        // .webp appended, so a.yuv becomes a.yuv.webp.
        if (nv21Path != null && nv21Path.endsWith(".nv21")) {
            return nv21Path.substring(0, nv21Path.length() - 5) + ".webp";
        }
        return nv21Path + ".webp";
    }
}
