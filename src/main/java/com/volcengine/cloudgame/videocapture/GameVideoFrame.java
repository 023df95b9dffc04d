/*
 * Mutable frame record filled by capture code and turned into a ByteRTC frame. CPU formats are cut
 * into plane slices of one shared buffer. Texture formats pass the texture id, EGL context and
 * transform matrix. AVC and HEVC data goes into an encoded frame. Both conversion paths convert
 * the nanosecond timestamp to microseconds.
 */
package com.volcengine.cloudgame.videocapture;

import android.opengl.EGLContext;
import android.opengl.GLES30;

import com.ss.bytertc.engine.data.VideoCodecType;
import com.ss.bytertc.engine.data.VideoPictureType;
import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.mediaio.RTCEncodedVideoFrame;
import com.ss.bytertc.engine.video.VideoFrame;
import com.ss.bytertc.engine.video.builder.CpuBufferVideoFrameBuilder;
import com.ss.bytertc.engine.video.builder.GLTextureVideoFrameBuilder;
import com.volcengine.cloudgame.cgengine.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.TimeUnit;

public class GameVideoFrame {

    final String TAG = "GameVideoFrame";
    public ByteBuffer buffer;
    public ByteBuffer extentData;
    public int width;
    public int height;

    public int format;
    public int rotation;
    public long captureElapse;
    public long convertElapse;
    public long timestamp;
    public EGLContext eglContext14 = null;
    public int textureId;
    public int stride;
    public float[] transform;
    public int frameType = 0;

    public int glTarget;
    public long cuCtx;
    public long cuArray;

    /**
     * Throws for RGBA, NV21, AVC, HEVC and any other value not handled below.
     */
    public VideoFrame getRtcVideoFrame() throws IllegalArgumentException {
        VideoFrame rtcVideoFrame;
        if (format == PixelFormat.I420) {
            // Resets to the full capacity first, so that leftover position or limit values from
            // the producer do not shift the planes.
            buffer.position(0);
            buffer.limit(buffer.capacity());
            CpuBufferVideoFrameBuilder builder = new CpuBufferVideoFrameBuilder(VideoPixelFormat.I420);

            // I420 is a full Y plane followed by quarter-size U and V planes. For example, stride
            // 1088 and height 1920 give ySize 2,088,960 and uSize 522,240, so U starts at
            // 2,088,960 and V starts at 2,611,200.
            int ySize = stride * height;
            int uSize = ySize / 4;
            int yStride = stride;
            int uStride = stride / 2;
            int vStride = stride / 2;

            ByteBuffer yBuffer;
            ByteBuffer uBuffer;
            ByteBuffer vBuffer;
            buffer.position(0);
            buffer.limit(ySize);
            // Each slice shares the buffer's content but has its own position and limit. Restoring
            // the bounds afterwards leaves the buffer whole for its next use.
            yBuffer = buffer.slice();

            buffer.limit(ySize + uSize);
            buffer.position(ySize);
            uBuffer = buffer.slice();

            // The V plane runs to the buffer's capacity, so it also takes any padding after the
            // nominal quarter size.
            buffer.limit(buffer.capacity());
            buffer.position(ySize + uSize);
            vBuffer = buffer.slice();
            buffer.position(0);
            buffer.limit(buffer.capacity());
            builder.setWidth(width)
                    .setHeight(height)
                    .setRotation(VideoRotation.fromId(rotation))
                    .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                    .setExternalDataInfo(extentData)
                    .setPlaneData(0, yBuffer)
                    .setPlaneStride(0, yStride)
                    .setPlaneData(1, uBuffer)
                    .setPlaneStride(1, uStride)
                    .setPlaneData(2, vBuffer)
                    .setPlaneStride(2, vStride)
                    .setReleaseCallback(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
            rtcVideoFrame = builder.build();
        } else if (format == PixelFormat.NV12) {
            CpuBufferVideoFrameBuilder builder = new CpuBufferVideoFrameBuilder(VideoPixelFormat.NV12);

            // NV12 has one Y plane followed by one interleaved UV plane. Both use the full stride,
            // and the UV plane runs to capacity.
            int ySize = stride * height;
            int yStride = stride;
            int uvStride = stride;

            ByteBuffer yBuffer;
            ByteBuffer uvBuffer;
            buffer.position(0);
            buffer.limit(ySize);
            yBuffer = buffer.slice();

            buffer.position(ySize);
            buffer.limit(buffer.capacity());
            uvBuffer = buffer.slice();

            buffer.position(0);
            buffer.limit(buffer.capacity());
            builder.setWidth(width)
                    .setHeight(height)
                    .setRotation(VideoRotation.fromId(rotation))
                    .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                    .setExternalDataInfo(extentData)
                    .setPlaneData(0, yBuffer)
                    .setPlaneStride(0, yStride)
                    .setPlaneData(1, uvBuffer)
                    .setPlaneStride(1, uvStride)
                    .setReleaseCallback(new Runnable() {
                        @Override
                        public void run() {
                            Logger.i(TAG, "release buffer");
                        }
                    });
            rtcVideoFrame = builder.build();
        } else if (format == PixelFormat.TEXTURE_OES) {
            long glSync = 0;
            // Creates a fence in the current GL context after the commands that drew the texture.
            // This lets the consumer wait for them to finish, so it needs a current context on the
            // calling thread.
            glSync = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            GLTextureVideoFrameBuilder builder = new GLTextureVideoFrameBuilder(VideoPixelFormat.TEXTURE_OES);
            builder.setEGLContext(eglContext14)
                    .setTextureID(textureId)
                    .setTextureMatrix(transform)
                    .setExternalDataInfo(extentData)
                    .setWidth(width)
                    .setHeight(height)
                    .setRotation(VideoRotation.fromId(rotation))
                    .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                    .setGLSync(glSync);
            rtcVideoFrame = builder.build();
        } else if (format == PixelFormat.TEXTURE_2D) {
            // Unlike the OES path, no sync fence is attached here.
            GLTextureVideoFrameBuilder builder = new GLTextureVideoFrameBuilder(VideoPixelFormat.TEXTURE_2D);
            builder.setEGLContext(eglContext14)
                    .setTextureID(textureId)
                    .setTextureMatrix(transform)
                    .setExternalDataInfo(extentData)
                    .setWidth(width)
                    .setHeight(height)
                    .setRotation(VideoRotation.fromId(rotation))
                    .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp));
            rtcVideoFrame = builder.build();
        } else {
            rtcVideoFrame = null;
            throw new IllegalArgumentException("not support pixel format");
        }

        return rtcVideoFrame;
    }

    public RTCEncodedVideoFrame getRtcVideoEncodedFrame() {
        // The same microsecond value is passed for both timestamp arguments.
        long timestampUs = TimeUnit.NANOSECONDS.toMicros(timestamp);
        VideoCodecType videoCodecType = null;
        // Only AVC and HEVC set a codec; any other format passes a null codec type.
        switch (format) {
            case PixelFormat.AVC:
                videoCodecType = VideoCodecType.VIDEO_CODEC_TYPE_H264;
                if (extentData != null) {
                }
                break;
            case PixelFormat.HEVC:
                videoCodecType = VideoCodecType.VIDEO_CODEC_TYPE_BYTEVC1;
                if (extentData != null) {
                }
                break;
        }
        return new RTCEncodedVideoFrame(
                buffer,
                timestampUs,
                timestampUs,
                width,
                height,
                videoCodecType,
                VideoPictureType.fromId(frameType),
                VideoRotation.fromId(rotation)
        );
    }

    /**
     * Raw formats use 0 to 3, encoded formats use 4 and 5, and GL textures use 10 and 11.
     */
    public interface PixelFormat {
        int RGBA = 0;
        int I420 = 1;
        int NV12 = 2;
        int NV21 = 3;
        int AVC = 4;
        int HEVC = 5;
        int TEXTURE_2D = 10;
        int TEXTURE_OES = 11;
    }

    /**
     * Writes the buffer's remaining bytes to the file, either appending or truncating, and
     * advances the buffer's position. I/O errors are printed rather than thrown. Closing the
     * channel also closes its stream.
     */
    private static void dumpByteBuffer(ByteBuffer bytes, String filePath, boolean append) {
        File file = new File(filePath);
        FileChannel wChannel = null;
        try {
            FileOutputStream os = new FileOutputStream(file, append);
            wChannel = os.getChannel();
            wChannel.write(bytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (wChannel != null) {
                try {
                    wChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
