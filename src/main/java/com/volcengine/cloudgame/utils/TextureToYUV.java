/*
 * Turns one external OES texture per call into a YUV byte image. InitContext must run first, with
 * the target GL context current, to build the shader program, an RGBA color texture wrapped in a
 * framebuffer, and the CPU buffers sized to the frame. TextureToYUV then draws the texture into
 * that framebuffer, reads it back and converts it on the CPU. UninitContext frees the GL objects
 * in the same context. All calls share the dimensions and buffers fixed at InitContext, so a
 * different size needs a new InitContext.
 */
package com.volcengine.cloudgame.utils;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.volcengine.cloudgame.cgengine.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Converts an OES texture to NV12 (format 1) or I420 (any other format) in the GL context current
 * on the calling thread: the texture is drawn into an RGBA framebuffer of the target size, read
 * back, and converted with BT.601 (limited range). Texel row 0 becomes image row 0, so a
 * SurfaceTexture image comes out upright.
 */
public class TextureToYUV {
    private static final String TAG = "TextureToYUV";
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    // x, y, s, t of a full-viewport triangle strip
    private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

    private int mWidth;
    private int mHeight;
    private int mStride;
    private boolean mNV12;
    private int mProgram;
    private final int[] mFramebuffer = new int[1];
    private final int[] mColorTexture = new int[1];
    private FloatBuffer mQuad;
    private ByteBuffer mRgba;
    private byte[] mRgbaBytes;
    private byte[] mYuv;

    /**
     * Needs a GL context current on this thread.
     *
     * @return the row stride of the Y plane (and of NV12's UV plane; I420's U and V use half)
     */
    public int InitContext(long eglDisplay, int width, int height, int format) {
        mWidth = width;
        mHeight = height;
        mNV12 = format == 1;
        // Rows are 16-byte aligned so that the half-stride chroma rows of I420 stay whole.
        mStride = (width + 15) & ~15;
        mProgram = GLES20.glCreateProgram();
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);
        // The linked program keeps them; they go with it in UninitContext.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            Logger.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(mProgram));
        }

        GLES20.glGenTextures(1, mColorTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mColorTexture[0]);
        // Null data only allocates width x height RGBA storage. Nearest filtering is set because a
        // texture without mipmaps needs a non-mipmap min filter to be complete.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glGenFramebuffers(1, mFramebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mColorTexture[0], 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Logger.e(TAG, "framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
        // Unbinding leaves the default framebuffer bound for other rendering in this context;
        // TextureToYUV binds mFramebuffer again for each frame.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD).position(0);
        // glReadPixels writes into this direct buffer, 4 bytes per pixel with no row padding. Each
        // frame it is copied to mRgbaBytes so that convert indexes a plain array.
        mRgba = ByteBuffer.allocateDirect(width * height * 4);
        mRgbaBytes = new byte[width * height * 4];
        // The Y plane takes stride x height bytes, and chroma adds half of that again; 1088 x 1920
        // gives 2,088,960 + 1,044,480 = 3,133,440 bytes.
        mYuv = new byte[mStride * height * 3 / 2];
        Logger.i(TAG, "InitContext display " + eglDisplay + " " + width + "x" + height + " stride " + mStride + (mNV12 ? " NV12" : " I420"));
        return mStride;
    }

    /**
     * Writes the texture as NV12 or I420 into buffer, which holds stride * height * 3 / 2 bytes.
     */
    public void TextureToYUV(int textureId, ByteBuffer buffer) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer[0]);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // The sampler reads texture unit 0, the unit made active just above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sTexture"), 0);
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mQuad.position(0);
        // Position pairs start at float 0 and texcoords at float 2; both advance 16 bytes, one
        // vertex, at a time.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        mRgba.position(0);
        // Reads back while mFramebuffer is still bound, so it gets the frame just drawn, not the
        // window surface.
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mRgba);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        mRgba.position(0);
        mRgba.get(mRgbaBytes);
        convert();
        // buffer must have room for the whole mYuv array or put throws; the position is reset
        // afterwards so the consumer reads from byte 0.
        buffer.position(0);
        buffer.put(mYuv);
        buffer.position(0);
    }

    private void convert() {
        int chromaOffset = mStride * mHeight;
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                // RGBA rows are packed at mWidth pixels, while YUV rows use mStride, so the bytes
                // past mWidth in each YUV row are never written.
                int p = (y * mWidth + x) * 4;
                int r = mRgbaBytes[p] & 0xff;
                int g = mRgbaBytes[p + 1] & 0xff;
                int b = mRgbaBytes[p + 2] & 0xff;
                // Limited-range luma: black gives 16, and white gives ((220*255+128)>>8)+16 = 235.
                mYuv[y * mStride + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One U and V per 2x2 block, taken from its top-left pixel.
                if ((y & 1) == 0 && (x & 1) == 0 && y / 2 < mHeight / 2) {
                    // Grey or white gives 0 before the +128 offset, so U and V sit at 128.
                    byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    if (mNV12) {
                        // NV12 chroma rows share the Y stride, with U at the even byte and V right
                        // after it.
                        int uv = chromaOffset + (y / 2) * mStride + x;
                        mYuv[uv] = u;
                        mYuv[uv + 1] = v;
                    } else {
                        int half = mStride / 2;
                        mYuv[chromaOffset + (y / 2) * half + x / 2] = u;
                        // The I420 V plane starts a quarter of the Y size after the U plane, since
                        // each chroma plane holds (stride/2) x (height/2) bytes.
                        mYuv[chromaOffset + chromaOffset / 4 + (y / 2) * half + x / 2] = v;
                    }
                }
            }
        }
    }

    public void UninitContext() {
        GLES20.glDeleteFramebuffers(1, mFramebuffer, 0);
        GLES20.glDeleteTextures(1, mColorTexture, 0);
        GLES20.glDeleteProgram(mProgram);
        // The ids in mFramebuffer and mColorTexture are kept; InitContext generates new ones
        // before any reuse.
        mProgram = 0;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            // A failed compile is only logged. The shader id is still returned, and the link that
            // follows then fails and is logged too.
            Logger.e(TAG, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
