package com.android.streamingengine.StreamManager

import android.util.Log
import java.nio.ByteBuffer

/**
 * Kotlin wrapper for the HEVC CUDA single-ptr encoder.
 */
class HevcCudaSingleptrEncoder {

    /**
     * Zero means no encoder is open. Any other value is a native handle owned by this instance
     * until close() resets it.
     */
    private var nativeHandle: Long = 0L

    /**
     * Open encoder using CUcontext pointer (cast to uint64 in Kotlin and pass as Long).
     * @param cuCtx CUcontext as unsigned long expressed as Long
     */
    fun openWithCudaContextPtr(
        cuCtx: Long,
        width: Int,
        height: Int,
        fps: Int,
        bitrate: Int,
        preset: String?,
        rc: String?,
        profile: String?,
        enableBFrames: Boolean
    ) {
        Log.d(TAG, "openWithCudaContextPtr cuCtx ${cuCtx} width ${width} height ${height} fps ${fps} bitrate ${bitrate} preset ${preset} rc ${rc} profile ${profile} enableBFrames ${enableBFrames}")
        // Reopening releases the previous handle first, so the old native encoder is not leaked
        // when the field is overwritten.
        if (nativeHandle != 0L) {
            close()
        }
        // A zero result leaves the instance in the closed state, so the calls below throw
        // IllegalStateException.
        nativeHandle = nativeOpenWithCudaContextPtr(
            cuCtx, width, height, fps, bitrate, preset, rc, profile, enableBFrames
        )
        Log.d(TAG,"执行完成 nativeHandle " + nativeHandle)
    }

    /**
     * Push a CUDA NV12 single-pointer frame using async encode.
     * @param srcBase device base pointer of the frame
     * @param pitchBytes pitch in bytes
     * @param timestampNs presentation timestamp in ns
     */
    fun pushCudaNv12SingleptrAsync(srcBase: Long, pitchBytes: Int, timestampNs: Long): Boolean {
        // Checked here so a zero handle never reaches native code.
        if (nativeHandle == 0L) throw IllegalStateException("Encoder not opened")
        return nativePushNv12SingleptrAsync(nativeHandle, srcBase, pitchBytes, timestampNs)
    }

    /**
     * Poll for next encoded packet.
     * Returns null if no packet is ready.
     */
    fun pollEncodedBuffer(): EncodedBuffer? {
        if (nativeHandle == 0L) throw IllegalStateException("Encoder not opened")
        return nativePollEncoded(nativeHandle)
    }

    /**
     * Return HEVC/H265 extradata.
     */
    fun getCodecExtradata(): ByteBuffer? {
        if (nativeHandle == 0L) throw IllegalStateException("Encoder not opened")
        return nativeGetCodecExtradata(nativeHandle)
    }

    /**
     * Close encoder and release all native resources.
     */
    fun close() {
        if (nativeHandle != 0L) {
            nativeClose(nativeHandle)
            // Resetting to zero makes a second close() a no-op and makes the other methods throw
            // rather than reuse a released handle.
            nativeHandle = 0L
        }
    }

    // --- Native methods ---
    private external fun nativeOpenWithCudaContextPtr(
        cuCtx: Long,
        width: Int,
        height: Int,
        fps: Int,
        bitrate: Int,
        preset: String?,
        rc: String?,
        profile: String?,
        enableBFrames: Boolean
    ): Long

    private external fun nativePushNv12SingleptrAsync(
        nativeHandle: Long,
        srcBase: Long,
        pitchBytes: Int,
        timestampNs: Long
    ): Boolean

    private external fun nativePollEncoded(nativeHandle: Long): EncodedBuffer?

    private external fun nativeGetCodecExtradata(nativeHandle: Long): ByteBuffer?

    private external fun nativeClose(nativeHandle: Long)

    companion object {
        const val TAG = "HevcCudaSingleptrEncoder"

        // A load failure is only logged, so the class still loads and the native methods fail when
        // first called.
        init {
            // 修改为你的本地 so 名称（不带 lib 前缀与 .so 后缀）
            try {
                System.loadLibrary("native_record")
            } catch (t: Throwable) {
                System.err.println("[HevcCudaSingleptrEncoder] 加载本地库 native_record 失败，请确认其位于 java.library.path 或系统库目录中。")
                Log.e(TAG, Log.getStackTraceString(t))
            }
        }

        /** Free native buffer passed back from JNI side. */
        @JvmStatic
        external fun freeNativeBuffer(buffer: ByteBuffer?)
    }
}
