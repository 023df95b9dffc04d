/*
 * Receives the encoder's output: MP4 data chunks, a summary when a file is finished, error
 * messages, and SEI strings with their timestamps.
 */
package com.android.streamingengine.StreamManager

interface EncodedDataCallback {
    fun onMp4DataEncoded(data: ByteArray, index: Int, isComplete: Boolean): Boolean

    fun onFileComplete(
        filePath: String,
        durationSec: Double,
        avgFps: Double,
        bitrate: Int,
        codec: String,
        width: Int,
        height: Int
    )

    fun onEncodingError(error: String)

    fun onSeiData(seiData: String, pts: Long)
}
