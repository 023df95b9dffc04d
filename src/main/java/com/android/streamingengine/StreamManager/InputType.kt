/*
 * Selects how video frames reach the encoder, chosen in RecordNode.startVideoCodec.
 */
package com.android.streamingengine.StreamManager

enum class InputType(name: String) {
    YUV_BUFFER("yuv"),
    OES_TEXTURE("oes"),

    NATIVE("native")
}
