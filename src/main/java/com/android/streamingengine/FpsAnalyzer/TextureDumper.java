/*
 * Debug helpers that read back the pixels of a GL texture and save them as a PNG file. Each method
 * binds a temporary framebuffer with the texture as its colour attachment and checks that it is
 * complete. It then reads RGBA bytes with glReadPixels, builds an ARGB_8888 Bitmap, compresses it
 * to the path, and unbinds and deletes the framebuffer. Calls must run on a thread with a current
 * GL context; the OES variant reports failure through its return value, while the 2D variant
 * throws when the framebuffer is incomplete.
 */
package com.android.streamingengine.FpsAnalyzer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TextureDumper {

    static String TAG = "TextureDumper";
    /**
     * Returns true only when the PNG was written; bad arguments, an incomplete framebuffer or any
     * exception give false. The finally block releases GL and bitmap resources on every path,
     * including the early return.
     */
    public static boolean dumpTextureOESToFile(int textureOES, int width, int height, String filePath) {
        if (textureOES <= 0 || width <= 0 || height <= 0 || filePath == null) {
            Log.e(TAG, "Invalid dump parameters");
            return false;
        }

        int[] fbo = new int[1];
        ByteBuffer buffer = null;
        Bitmap imageBitmap = null;
        Bitmap flippedBitmap = null;
        boolean success = false;
        
        try {
            // 创建FBO
            GLES20.glGenFramebuffers(1, fbo, 0);
            // checkGLError only logs, so a GL failure here does not stop the dump; only the
            // framebuffer status check below aborts it.
            checkGLError("glGenFramebuffers");
            
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
            checkGLError("glBindFramebuffer");
            
            // 附加OES纹理到FBO
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureOES, 0);
            checkGLError("glFramebufferTexture2D(OES)");
            
            // 检查FBO完整性
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                Log.e(TAG, "FBO incomplete: " + status);
                return false;
            }
            
            // 分配RGBA缓冲区
            buffer = ByteBuffer.allocateDirect(width * height * 4);
            buffer.order(ByteOrder.nativeOrder());
            
            // 读取像素
            GLES20.glReadPixels(0, 0, width, height, 
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            checkGLError("glReadPixels");
            
            // 解绑FBO
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            
            // 创建Bitmap
            buffer.rewind();
            // The bytes are copied into the bitmap in buffer order with no channel reordering,
            // unlike dumpTexture2DToFile, which repacks each pixel.
            imageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            imageBitmap.copyPixelsFromBuffer(buffer);

            // With a null matrix this is a same-size copy of imageBitmap; both bitmaps are
            // recycled in finally.
            flippedBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, width, height, null, true);
            
            // 写入文件
            File file = new File(filePath);
            File parentDir = file.getParentFile();
            // Missing parent directories are created so FileOutputStream can open the file; the
            // result of mkdirs is not checked.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            
            try (FileOutputStream fos = new FileOutputStream(file)) {
                success = flippedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                if (success) {
                    Log.i(TAG, "Texture dumped to: " + filePath);
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Dump OES texture failed", e);
            success = false;
        } finally {
            // 清理资源
            if (fbo[0] != 0) {
                GLES20.glDeleteFramebuffers(1, fbo, 0);
                checkGLError("glDeleteFramebuffers");
            }
            if (imageBitmap != null && !imageBitmap.isRecycled()) {
                imageBitmap.recycle();
            }
            if (flippedBitmap != null && !flippedBitmap.isRecycled()) {
                flippedBitmap.recycle();
            }
            
            // 确保解绑FBO
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        
        return success;
    }
    
    private static void checkGLError(String operation) {
        int error;
        // glGetError reports one flag per call, so the loop drains every pending error and logs
        // each one.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, operation + " glError: " + error);
        }
    }


    /**
     * Same readback as the OES method, but for a GL_TEXTURE_2D texture. It throws RuntimeException
     * on an incomplete framebuffer after deleting it, and logs a file write failure rather than
     * reporting it.
     */
    public static void dumpTexture2DToFile(int textureId, int width, int height, String filePath) {
        // 创建框架缓冲区对象
        int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);

        // 检查帧缓冲完整性
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glDeleteFramebuffers(1, framebuffers, 0);
            throw new RuntimeException("Framebuffer incomplete: " + status);
        }

        // 读取像素数据
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
        buffer.order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

        // 转换为整型数组（处理字节序）
        int[] pixels = new int[width * height];
        buffer.rewind();
        // Repacks each RGBA byte quadruple into an ARGB int for setPixels: r=0x10, g=0x20, b=0x30,
        // a=0xFF gives 0xFF102030.
        for (int i = 0; i < width * height; i++) {
            // 从RGBA -> ARGB转换
            int r = buffer.get() & 0xFF;
            int g = buffer.get() & 0xFF;
            int b = buffer.get() & 0xFF;
            int a = buffer.get() & 0xFF;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }

        // 创建Bitmap并翻转
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        Matrix matrix = new Matrix();
        // glReadPixels returns the bottom row first, so scaling y by -1 turns the image upright
        // before it is saved.
        matrix.preScale(1.0f, -1.0f);
        Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

        // 保存文件
        try {
            FileOutputStream fos = new FileOutputStream(new File(filePath));
            flippedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 清理资源
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // This also runs after a caught IOException, so a failed write still deletes the
        // framebuffer.
        GLES20.glDeleteFramebuffers(1, framebuffers, 0);
    }
}
