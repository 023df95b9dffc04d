/*
 * Declares one handler that takes a stream id and an error code.
 */
package com.android.streamingengine.StreamManager

interface WtnEventHandler {

    // 推流结果回调
    public fun onPushStreamResult(streamId: String?, errorCode: Int)
}
