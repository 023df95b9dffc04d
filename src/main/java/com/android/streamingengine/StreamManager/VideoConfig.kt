/*
 * Holds the video encoder settings; RecordNode builds one from the first video frame and passes it
 * to startVideoCodec.
 */
package com.android.streamingengine.StreamManager

class VideoConfig(
    val mp4Width: Int,
    val mp4Height: Int,
    val fps: Int,
    val bitrate: Int,
    val mimeType: String,
    val iFrameInterval: Int,
    val colorFormat: Int,
    val rotation: Int,
    val hasRotation: Boolean,
    val inputType: InputType,
    val cuCtx: Long,
) {

}
