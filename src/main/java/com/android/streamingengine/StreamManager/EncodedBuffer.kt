/*
 * Wraps one encoded sample with its timestamps, flags and time base; free releases a direct
 * buffer's native memory at most once, even when called from several threads.
 */
package com.android.streamingengine.StreamManager

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

data class EncodedBuffer(
    val data: ByteBuffer,
    val pts: Long,
    val dts: Long,
    val flags: Int,
    val timeBaseNum: Int,
    val timeBaseDen: Int
) {
    private val freed = AtomicBoolean(false)

    fun free() {
        if (!freed.compareAndSet(false, true)) {
            return
        }

        if (!data.isDirect) {
            return
        }

        HevcCudaSingleptrEncoder.freeNativeBuffer(data)
    }
}
