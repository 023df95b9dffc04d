/*
 * Holds one video frame in several shapes (a CPU ByteBuffer, plane arrays, or a GL texture with
 * its EGL context and transform) and converts it to and from the RTC SDK's frame types.
 * getRtcVideoFrame builds a raw SDK VideoFrame from the buffer or texture fields according to
 * format, and getRtcVideoEncodedFrame builds an RTCEncodedVideoFrame for H.264 or HEVC data,
 * prepending SEI data when extentData is set. getGameVideoFrame goes the other way, copying an SDK
 * frame's size, rotation, format and planes into a new instance. Timestamps are held in
 * nanoseconds and converted to microseconds on the way to the SDK.
 */
package com.android.streamingengine.Bytedance;

import android.opengl.EGLContext;
import android.opengl.GLES30;

import com.android.cloudgame.utils.log.ALogUtil;
import com.ss.bytertc.engine.data.VideoCodecType;
import com.ss.bytertc.engine.data.VideoPictureType;
import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.mediaio.RTCEncodedVideoFrame;
import com.ss.bytertc.engine.video.VideoFrame;
import com.ss.bytertc.engine.video.builder.CpuBufferVideoFrameBuilder;
import com.ss.bytertc.engine.video.builder.GLTextureVideoFrameBuilder;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class GameVideoFrame
{
    static final String TAG = "GameVideoFrame";

    /**
     * Integer codes stored in format; getRtcVideoFrame accepts NV12, I420, TEXTURE_2D and
     * TEXTURE_OES and throws for the rest, while getRtcVideoEncodedFrame picks its codec from AVC
     * or HEVC.
     */
    public interface PixelFormat
    {
        int RGBA = 0;
        int I420 = 1;
        int NV12 = 2;
        int NV21 = 3;
        int AVC = 4;
        int HEVC = 5;
        int TEXTURE_2D = 10;
        int TEXTURE_OES = 11;
    }
    public ByteBuffer buffer;
    public int textureId;
    public int width;
    public int height;
    public long timestamp;
    public int rotation;
    public int format;
    /**
     * Texture matrix handed to the SDK builder in both texture cases; the CPU buffer cases ignore
     * it.
     */
    public float[] transform;
    public EGLContext eglContext14 = null;
    public ByteBuffer extentData;
    public int frameType = 0;
    public int glTarget;
    public long convertElapse;
    public long captureElapse;
    public long cuCtx;
    public long cuArray;
    public int planes = -1; //plane count when GameVideoFrame is I420 or NV21 or NV12 type
    public ByteBuffer[] dataOfPlanes = null; //plane data when GameVideoFrame is I420 or NV21 or NV12 type
    public int[] strideOfPlanes = null; //plane stride when GameVideoFrame is I420 or NV21 or NV12 type
    /**
     * getRtcVideoFrame derives the NV12 and I420 plane offsets and strides from this single value
     * rather than from strideOfPlanes.
     */
    public int stride; //must use planes related stride instead

    public long mSeiDetectId = 0;

    public long mPodRecvDetectNano = 0;
    public long mPodCapFrameNano = 0;
    public long mPodPushFrameNano = 0;

    public long mPodRgb2YuvBeginNano = 0;
    public long mPodRgb2YuvEndNano = 0;

    public long mPodCapFrameIndex = 0;
    public int mFrameDetectionAlgo = 0;

    public GameVideoFrameRecycle frameRecycle = null;
    /**
     * Maps each codec to a numeric id; fromId scans every constant and returns null for an id with
     * no match, so fromId(3) yields null.
     */
    public enum GameVideoCodecType {
        VIDEO_CODEC_TYPE_UNKNOWN(0),
        VIDEO_CODEC_TYPE_H264(1),
        VIDEO_CODEC_TYPE_H265(2);
        int value = -1;

        GameVideoCodecType( int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static GameVideoCodecType fromId(int id) {
            for (GameVideoCodecType e : values()) {
                if (e.value() == id) {
                    return e;
                }
            }
            return null;
        }
    };
    /**
     * Wraps this frame's fields into an SDK VideoFrame without copying pixel data, since each
     * plane is a slice sharing the content of buffer; formats outside the four handled cases raise
     * IllegalArgumentException.
     */
    public VideoFrame getRtcVideoFrame() throws IllegalArgumentException{
        VideoFrame rtcVideoFrame = null;
        switch (this.format) {
            case PixelFormat.NV12:{
                CpuBufferVideoFrameBuilder builder = new CpuBufferVideoFrameBuilder(VideoPixelFormat.NV12);
                // NV12 puts a full-size Y plane first and one interleaved UV plane after it; with
                // stride 1920 and height 1080 the Y slice covers bytes 0 to 2,073,599 and the UV
                // slice runs from 2,073,600 to the buffer's capacity.
                int dataSize = stride * height;
                int yStride = stride;
                // The UV plane reuses the Y stride because each interleaved row holds a U and a V
                // byte for every two pixels, giving the same byte width as a Y row.
                int uStride = yStride;
                buffer.position(0);
                buffer.limit(dataSize);
                ByteBuffer yBuffer = buffer.slice();
                buffer.position(dataSize);
                buffer.limit(buffer.capacity());
                ByteBuffer uvBuffer = buffer.slice();
                // Slicing moves position and limit, so both are restored to the full range to
                // leave buffer readable from the start by later users.
                buffer.position(0);
                buffer.limit(buffer.capacity());
                builder.setWidth(width).setHeight(height)
                        .setRotation(VideoRotation.fromId(rotation))
                        .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                        .setExternalDataInfo(extentData)
                        .setPlaneData(0, yBuffer)
                        .setPlaneStride(0,yStride)
                        .setPlaneData(1, uvBuffer)
                        .setPlaneStride(1, uStride)
                        .setReleaseCallback(new Runnable() {
                            @Override
                            public void run() {
                                ALogUtil.i(TAG,"release buffer");
                            }

                    });
                rtcVideoFrame = builder.build();
                break;
            }
            case PixelFormat.I420:{
                buffer.position(0);
                buffer.limit(buffer.capacity());
                CpuBufferVideoFrameBuilder builder = new CpuBufferVideoFrameBuilder(VideoPixelFormat.I420);
                // I420 stores Y, then U, then V; each chroma plane is a quarter of the Y size with
                // half the stride. With stride 1280 and height 720, Y is 921,600 bytes, U covers
                // 921,600 to 1,151,999 and V starts at 1,152,000.
                int ySize = stride * height;
                int uvSize = ySize / 4;
                int yStride = stride;
                int uStride = stride / 2;
                buffer.position(0);
                buffer.limit(ySize);
                ByteBuffer yBuffer = buffer.slice();
                // Each time the limit is raised before position moves forward, so position never
                // exceeds limit, which Buffer.position rejects with an exception.
                buffer.limit(ySize + uvSize);
                buffer.position(ySize);
                ByteBuffer uBuffer = buffer.slice();
                buffer.limit(buffer.capacity());
                buffer.position(ySize + uvSize);
                ByteBuffer vBuffer = buffer.slice();
                buffer.position(0);
                buffer.limit(buffer.capacity());

                builder.setWidth(width).setHeight(height)
                        .setRotation(VideoRotation.fromId(rotation))
                        .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                        .setExternalDataInfo(extentData)
                        .setPlaneData(0, yBuffer)
                        .setPlaneStride(0,yStride)
                        .setPlaneData(1, uBuffer)
                        .setPlaneStride(1, uStride)
                        .setPlaneData(2, vBuffer)
                        .setPlaneStride(2, uStride)
                        .setReleaseCallback(new Runnable() {
                            @Override
                            public void run() {
                            }

                        });
                rtcVideoFrame = builder.build();
                break;
            }

            case PixelFormat.TEXTURE_2D: {
                GLTextureVideoFrameBuilder builder = new GLTextureVideoFrameBuilder(VideoPixelFormat.TEXTURE_2D);
                builder.setEGLContext(eglContext14).setTextureID(textureId)
                        .setTextureMatrix(transform)
                        .setExternalDataInfo(extentData)
                        .setWidth(width).setHeight(height)
                        .setRotation(VideoRotation.fromId(rotation))
                        .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp));
                rtcVideoFrame = builder.build();
                break;
            }
            case PixelFormat.TEXTURE_OES: {
                // Inserts a GL fence after the commands queued so far and passes its handle
                // through setGLSync, so the frame carries a point the texture's producing GPU work
                // can be waited on; the TEXTURE_2D case adds no fence.
                long syncId = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
                rtcVideoFrame = new GLTextureVideoFrameBuilder(VideoPixelFormat.TEXTURE_OES)
                        .setEGLContext(eglContext14)
                        .setTextureID(textureId)
                        .setTextureMatrix(transform)
                        .setExternalDataInfo(extentData)
                        .setWidth(width)
                        .setHeight(height)
                        .setRotation(VideoRotation.fromId(rotation))
                        .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                        .setGLSync(syncId).build();
                break;
            }
            default:
                throw new IllegalArgumentException("not support pixel format");
        }

        return rtcVideoFrame;
    }

    /**
     * For AVC or HEVC with extentData set, the payload is the buffer SeiUtils builds from
     * extentData and buffer; otherwise the raw buffer is sent as is. Any other format leaves the
     * codec type null.
     */
    public RTCEncodedVideoFrame getRtcVideoEncodedFrame() {

        VideoCodecType videoCodecType = null;
        // toMicros truncates, so 33,366,667 ns becomes 33,366 µs; the same value is passed as both
        // timestamps of the encoded frame.
        long timestampUs = TimeUnit.NANOSECONDS.toMicros(timestamp);
        switch (this.format) {
            case PixelFormat.AVC: {
                videoCodecType = VideoCodecType.VIDEO_CODEC_TYPE_H264;
                if(extentData != null)
                {
                    ByteBuffer rtcBuffer = SeiUtils.getAVCSei(extentData, buffer);
                    return new RTCEncodedVideoFrame(rtcBuffer, timestampUs,
                            timestampUs, width, height, videoCodecType,
                            VideoPictureType.fromId(frameType),
                            VideoRotation.fromId(rotation));
                }
                break;
            }
            case PixelFormat.HEVC:
                // HEVC is sent under the SDK's BYTEVC1 codec type.
                videoCodecType = VideoCodecType.VIDEO_CODEC_TYPE_BYTEVC1;
                if(extentData != null)
                {
                    ByteBuffer rtcBuffer = SeiUtils.getHEVCSei(extentData, buffer);
                    return new RTCEncodedVideoFrame(rtcBuffer, timestampUs,
                            timestampUs, width, height, videoCodecType,
                            VideoPictureType.fromId(frameType),
                            VideoRotation.fromId(rotation));
                }
                break;
            default:
                break;
        }
        return new RTCEncodedVideoFrame(buffer, timestampUs,
                timestampUs, width, height, videoCodecType,
                VideoPictureType.fromId(frameType),
                VideoRotation.fromId(rotation));
    }

    /**
     * Builds a new frame from an SDK VideoFrame, keeping the SDK's plane buffers in dataOfPlanes;
     * buffer, stride and timestamp are not assigned and keep their defaults of null and 0.
     */
    public static GameVideoFrame getGameVideoFrame(VideoFrame rtcVideoFrame){
        GameVideoFrame frame = new GameVideoFrame();
        frame.width = rtcVideoFrame.getWidth();
        frame.height = rtcVideoFrame.getHeight();
        frame.rotation = rtcVideoFrame.getRotation().value();
        frame.extentData = rtcVideoFrame.getExternalDataInfo();
        switch (rtcVideoFrame.getPixelFormat()) {
            case I420:
                frame.format = PixelFormat.I420;
                break;
            case NV12:
                frame.format = PixelFormat.NV12;
                break;
            case NV21:
                frame.format = PixelFormat.NV21;
                break;
            case RGBA:
                frame.format = PixelFormat.RGBA;
                break;
            // Any SDK pixel format not listed above is recorded as I420.
            default:
                frame.format = PixelFormat.I420;
                break;
        }
        // Both arrays are sized by the SDK's plane count, so a frame reporting zero planes leaves
        // them empty rather than null.
        frame.planes = rtcVideoFrame.getNumberOfPlanes();
        frame.strideOfPlanes = new int[frame.planes];
        frame.dataOfPlanes = new ByteBuffer[frame.planes];
        for (int i = 0; i < frame.planes; i++) {
            frame.dataOfPlanes[i] = rtcVideoFrame.getPlaneData(i);
            frame.strideOfPlanes[i] = rtcVideoFrame.getPlaneStride(i);
        }
        return frame;
    }
}
