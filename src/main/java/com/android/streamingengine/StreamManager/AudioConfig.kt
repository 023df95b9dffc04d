/*
 * Holds the audio encoder settings passed to startAudioCodec.
 */
package com.android.streamingengine.StreamManager

class AudioConfig(
    val mimeType: String,
    val sampleRate: Int,
    val sample: Int,
    val channelCount: Int,
    val bitrate: Int
) {

}
