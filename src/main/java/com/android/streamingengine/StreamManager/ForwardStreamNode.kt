/*
 * Forwards captured video and audio to a second destination through an RTC engine, either by
 * joining an RTC room or by pushing a Wtn stream, depending on which kind of RoomInfo the forward
 * JSON produced. The expected order is the JSON init, then createStreamingEngine, then startPush;
 * frames then arrive through onFrameAvailable and pushAudioFrame and reach the engine only while
 * it is ready. stopPush and destroyStreamingEngine undo these steps. Each stage is reported to the
 * monitor helper with the time since the previous report, and join or publish outcomes are also
 * sent to the client through StreamManager.sendMessage. Many other node operations only log or do
 * nothing.
 */
package com.android.streamingengine.StreamManager

import android.content.Context
import android.util.Log

import com.android.cloudgame.Monitor.MonitorEngineHelper
import com.android.cloudgame.utils.IntervalChecker
import com.android.cloudgame.utils.log.ALogUtil
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate
import com.android.streamingengine.Bytedance.EncoderSetting
import com.android.streamingengine.Bytedance.GameAudioSink
import com.android.streamingengine.Bytedance.GameMediaStreamType
import com.android.streamingengine.Bytedance.GameVideoFrame
import com.android.streamingengine.Bytedance.GameVideoSink
import com.android.streamingengine.Bytedance.HWDeviceContext
import com.android.streamingengine.CaptureConfigure
import com.android.streamingengine.GameStreamInfo
import com.ss.bytertc.engine.RTCVideo
import com.ss.bytertc.engine.VideoEncoderConfig

import java.io.PrintWriter
import java.nio.ByteBuffer
import java.util.HashMap

import org.json.JSONObject

/**
 * Engine creation, use and teardown are serialized on this instance's monitor; the flags below are
 * volatile so that the checks made outside the lock, as in stopPush, refreshToken and
 * pushAudioFrame, see current values.
 */
class ForwardStreamNode(private val streamManager: StreamManager) : IStreamNode {
    /**
     * A var because init appends the room id, so every later log line from this node carries it.
     */
    private var TAG = "ForwardStreamNode"

    private lateinit var context: Context
    private lateinit var streamingConfig: StreamingConfig
    /**
     * Starts as an empty RoomInfo so that getRoomId and reportForwardState still work on the JSON
     * init's failure paths, which run before a real RoomInfo is stored.
     */
    private var roomInfo = RoomInfo()
    private var streamEngine: ByteRTCEngineImpl? = null
    /**
     * Throttles incoming video frames to the configured initial fps; its interval is set in init.
     */
    private var frameIntervalChecker = IntervalChecker()

    @Volatile
    private var engineReady = false

    @Volatile
    private var isHasPushStream = false

    @Volatile
    private var hasPushFirstAudioFrame = false

    @Volatile
    private var hasPushFirstVideoFrame = false

    @Volatile
    private var lastStageTime = 0L

    /**
     * Stores the parsed settings; mainRoom is not used, and isMainRoom always answers false.
     */
    override fun init(context: Context, streamingConfig: StreamingConfig, roomInfo: RoomInfo, mainRoom: Boolean): Boolean {
        this.context = context
        this.streamingConfig = streamingConfig
        this.roomInfo = roomInfo
        // One second written as 1,000,000,000 is divided by fps; for mInitFps 30 the interval is
        // 33,333,333. A zero fps throws ArithmeticException here, which the JSON init's catch
        // turns into a false result.
        frameIntervalChecker.setInternal(1000 * 1000 * 1000L / streamingConfig.mInitFps)
        // Reads the roomInfo just stored, so the tag names the room id or Wtn stream id.
        val roomId = getRoomId()
        TAG += "[$roomId]"
        ALogUtil.i(TAG, "init roomId = $roomId")

        return true
    }

    override fun requestKeyFrame() {

    }

    /**
     * Builds a StreamingConfig and RoomInfo from the forward JSON and the RTC device id, then
     * delegates to the four-argument init; every failure is reported to both the client and the
     * monitor before returning false.
     */
    fun init(context: Context?, forwardInfo: String, rtcDid: String): Boolean {
        ALogUtil.i(TAG, "init forwardInfo = $forwardInfo rtcDid = $rtcDid")
        // A null context or empty text is rejected before parsing, sending the invalid-argument
        // code to the client.
        if (context == null || forwardInfo.isEmpty()) {
            ALogUtil.e(TAG, "createForwardNode error context $context forwardInfo $forwardInfo")
            sendForwardResult2Client(ERROR_CODE_INVALID_ARGUMENT)
            reportForwardState("node_init", -1, "param_error")
            return false
        }

        try {
            // Malformed JSON throws here and is handled by the catch below; optString and optInt
            // give empty text or 0 for missing keys.
            val forwardObj = JSONObject(forwardInfo)
            val appId = forwardObj.optString("appId")
            val uid = forwardObj.optString("userId")
            val roomId = forwardObj.optString("roomId")
            var token = forwardObj.optString("token")
            // wtnToken is used only when token is absent or empty.
            if (token.isEmpty()) token = forwardObj.optString("wtnToken")
            val fps = forwardObj.optInt("fps")
            val wtnStreamId = forwardObj.optString("wtnStreamId")

            val bitrateMax = forwardObj.optInt("bitrateMax")
            val bitrateMin = forwardObj.optInt("bitrateMin")
            val qpMax = forwardObj.optInt("qpMax")
            val qpMin = forwardObj.optInt("qpMin")

            // Requires appId, userId and token, plus a roomId or a wtnStreamId; bitrates and QPs
            // must be positive with min not above max. fps is not checked here.
            if (appId.isEmpty() || uid.isEmpty() || token.isEmpty() || (roomId.isEmpty() && wtnStreamId.isEmpty())
                || (bitrateMax <= 0 || bitrateMin <= 0 || bitrateMin > bitrateMax || qpMax <= 0 || qpMin <= 0 || qpMin > qpMax)
            ) {
                sendForwardResult2Client(ERROR_CODE_INVALID_ARGUMENT)
                reportForwardState("node_init", -1, "forwardInfo error")
                ALogUtil.e(TAG, "addForwardNode but forwardInfo invalid")
                return false
            }

            val streamingConfig = StreamingConfig()
            streamingConfig.mInitFps = fps
            // The minimum render fps equals the initial fps for forward nodes.
            streamingConfig.mTargetMinFps = fps

            streamingConfig.mMaxBitrate = bitrateMax
            // Minimum bitrate as an integer percent of the maximum, truncated; bitrateMin 1000 and
            // bitrateMax 3000 give 33.
            streamingConfig.mMinBitratePer = (bitrateMin * 1.0f / bitrateMax * 100).toInt()

            streamingConfig.mMaxQP = qpMax
            streamingConfig.mMinQP = qpMin
            streamingConfig.mRTCDeviceId = rtcDid

            // A WtnInfo is chosen only when wtnStreamId is set and roomId is empty; when both are
            // set, the room path wins.
            val roomInfo = if (wtnStreamId.isNotEmpty() && roomId.isEmpty()) WtnInfo().apply {
                this.wtnStreamId = wtnStreamId
            } else RoomInfo().apply {
                this.roomId = roomId
            }

            roomInfo.appId = appId
            roomInfo.token = token
            roomInfo.podUserId = uid

            // Reports node_init 0 or -1 from the delegated init, which also resets TAG and the
            // frame interval.
            val ret = init(context, streamingConfig, roomInfo, false)
            reportForwardState("node_init", if (ret) 0 else -1)
            return ret
        } catch (ex: Throwable) {
            // A null exception message is reported as the text "null".
            reportForwardState("node_init", -1, ex.message.toString())
            ALogUtil.e(TAG, "createForwardNode error", ex)
            return false
        }
    }

    /**
     * Creates and initialises the engine once per node, or reuses an existing one, then marks the
     * node ready; returns false without touching engineReady on a wrong type or a failed init.
     */
    override fun createStreamingEngine(type: EngineFactory.EngineType): Boolean {
        ALogUtil.i(TAG, "createStreamingEngine")
        // Only BYTE_RTC is accepted; any other type is reported as create_engine -1.
        if (type != EngineFactory.EngineType.BYTE_RTC) {
            reportForwardState("create_engine", -1, "engine type error")
            ALogUtil.e(TAG, "forward only support RTC")
            return false
        }
        val fps = streamingConfig.mInitFps
        // The initial bitrate is only logged here; the encoder's bitrate comes from mMaxBitrate
        // when the first video frame arrives.
        val kbps = streamingConfig.mInitBitrate
        synchronized(this) {
            ALogUtil.i(TAG, "createRtcEngine  fps:$fps kbps:$kbps podid: rtcVersion = ${RTCVideo.getSDKVersion()}")

            // An existing engine is kept as is; only the minimum render fps and the ready flag are
            // applied again.
            if (streamEngine == null) {
                val deviceContext = HWDeviceContext()
                streamEngine = ByteRTCEngineImpl()

                val info = HashMap<String, Any?>().apply {
                    put("min_qp", streamingConfig.mMinQP)
                    put("max_qp", streamingConfig.mMaxQP)
                    // The codec name is fixed, whatever the config holds.
                    put("encode_name", "H.265")
                    put("device_id", streamingConfig.mRTCDeviceId)
                    put("ip", null)
                    put("port", 0)
                    put("rtcab_config", streamingConfig.mRtcAbLabel)
                    // session_id is the room id or the Wtn stream id, as chosen by getRoomId.
                    put("session_id", getRoomId())
                }
                val ret = streamEngine?.init(
                    context,
                    roomInfo.appId,
                    deviceContext,
                    genEventHandler(),
                    info,
                    streamingConfig
                )
                ALogUtil.i(TAG, "streamingEngine init info = $info ret = $ret")
                // A null result (no engine) or a negative one discards the engine so a later call
                // can try again.
                if (ret == null || ret < 0) {
                    streamEngine = null
                    return false
                }

            } else {
                ALogUtil.i(
                    TAG,
                    "init streamingEngine but engine not null already ! $streamEngine"
                )
            }

            streamEngine?.setMinRenderFps(streamingConfig.mTargetMinFps)

            engineReady = true
            reportForwardState("create_engine", 0)
            return true
        }
    }

    /**
     * Tears down the engine, empties the client user list and resets first-video-frame and
     * duration state.
     */
    override fun destroyStreamingEngine() {
        // Cleared before taking the lock, so pushAudioFrame, refreshToken and stopPush can return
        // early while teardown waits for the lock.
        engineReady = false
        ALogUtil.i(TAG, "destroyStreamingEngine start")
        synchronized(this) {
            ALogUtil.i(TAG, "destroyRtcEngine: mStreamingEngine=$streamEngine")

            streamEngine?.apply {
                // Remote camera and mic control are switched off through callFun before the engine
                // is uninitialised.
                callFun("remoteCameraMicCtl", arrayOf(false, false))
            }
            streamEngine?.unint()
            streamEngine = null
            hasPushFirstVideoFrame = false
        }
        val clientUidList = roomInfo.clientUserList
        // Always removes the first entry; the loop ends only as removeClientUser shrinks the list
        // clientUserList returns.
        while (clientUidList.isNotEmpty()) {
            roomInfo.removeClientUser(clientUidList[0])
        }
        lastStageTime = 0L
        ALogUtil.i(TAG, "destroyStreamingEngine end")
    }

    /**
     * Starts forwarding: a WtnInfo pushes a Wtn stream, any other RoomInfo joins the room without
     * auto-subscribe flags. Returns true only when the engine call returns 0; the final outcome
     * comes later through the event or Wtn callbacks.
     */
    override fun startPush(): Boolean {
        ALogUtil.i(TAG, "startPush")
        // Local copy so the null check and the calls below use the same engine even if destroy
        // clears the field meanwhile.
        val engine = streamEngine
        if (engine == null) {
            ALogUtil.e(TAG, "startPush error engine is null")
            return false
        }
        // A repeated start first stops the current push, leaving the room or stopping the Wtn
        // stream.
        if (isHasPushStream) {
            ALogUtil.i(TAG, "startPush but isHasPushStream == true")
            stopPush()
        }

        isHasPushStream = true
        var ret = 0
        // Copied into a local val so the is-check below smart-casts to WtnInfo, which a mutable
        // property does not allow.
        val roomInfo = this@ForwardStreamNode.roomInfo
        if (roomInfo is WtnInfo) {
            // The handler is registered before the push so the result callback is delivered to
            // this node.
            setWtnListener(engine)
            ret = engine.startPushWtnStream(roomInfo.token, roomInfo.wtnStreamId)
            // A non-zero immediate return sends ERROR_CODE_WTN_FAIL to the client; 0 only reports
            // the stage and waits for onPushStreamResult.
            reportWtnPublish(ret)
        } else {
            ret = engine.joinRoom(
                roomInfo.roomId, roomInfo.token, roomInfo.podUserId, false, false
            )
            // A non-zero return sends ERROR_CODE_JOIN_ROOM_FAIL; success waits for
            // onJoinRoomResult.
            reportJoinRoom(ret)
        }
        Log.i(TAG, "startPush ret $ret")
        return ret == 0
    }

    override fun changeRotation(rotation: Int) {
        ALogUtil.i(TAG, "changeRotation $rotation")
        streamEngine?.changeRotation(rotation)
    }

    /**
     * Passes a frame to the engine only when an engine exists, the frame is non-null and a push is
     * active; all checks and the push run under the lock.
     */
    private fun pushVideoFrame(videoFrame: GameVideoFrame?) {
        synchronized(this) {
            if (streamEngine != null && null != videoFrame && isHasPushStream) {
                try {
                    // The first frame's own width and height set the encoder size, with initial
                    // fps, maximum bitrate and minimum percent from the config.
                    if (engineReady && !hasPushFirstVideoFrame) {
                        hasPushFirstVideoFrame = true
                        streamEngine?.setVideoEncoderConfig(
                            VideoEncoderConfig(
                                videoFrame.width,
                                videoFrame.height,
                                streamingConfig.mInitFps,
                                streamingConfig.mMaxBitrate,
                                streamingConfig.mMinBitratePer
                            )
                        )
                        reportForwardState("push_first_frame", 0, "push_video_first_frame")
                        ALogUtil.i(TAG, "push first frame")
                    }

                    // A null engine or a false result both count as a lost frame; the frame is not
                    // retried.
                    if (streamEngine?.pushVideoFrame(videoFrame) != true) {
                        ALogUtil.e(TAG, "lost a frame......")
                    }
                } catch (e: Throwable) {
                    // Any exception from the engine is printed and swallowed so the capture caller
                    // keeps running.
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Frames arriving sooner than the checker's interval are dropped before taking the lock.
     */
    override fun onFrameAvailable(frame: GameVideoFrame?) {
        if (frameIntervalChecker.check()) {
            pushVideoFrame(frame)
        }
    }

    /**
     * Clears the push flag first so video frames stop even when the engine is not ready, then
     * stops the Wtn stream or leaves the room to match the RoomInfo kind.
     */
    override fun stopPush() {
        ALogUtil.i(TAG, "stopPush mEngineReady:$engineReady")
        isHasPushStream = false
        if (!engineReady) return

        if (roomInfo is WtnInfo) {
            streamEngine?.apply {
                stopPushWtnStream()
            }
        } else {
            streamEngine?.apply {
                leaveRoom()
            }

        }

    }

    /**
     * Returns 0 without an engine call when the node is not ready or no engine exists; otherwise
     * the engine's result.
     */
    override fun refreshToken(token: String?): Int {
        if (!engineReady) return 0
        return synchronized(this) {
            streamEngine?.renewToken(token) ?: 0
        }
    }

    override fun publish(publish: Boolean) {
        ALogUtil.i(TAG, "publish $publish")
    }

    override fun getStreamEngine(): IStreamingEngine? {
        return streamEngine
    }

    override fun setupRemoteVideoSink(
        streamInfo: GameStreamInfo, videoSink: GameVideoSink, pixelFormat: Int
    ) {
        ALogUtil.i(TAG, "setupRemoteVideoSink ${videoSink}")

        streamEngine?.apply {
            callFun("setupRemoteVideoSink", arrayOf(streamInfo, videoSink, pixelFormat))
        }
    }

    override fun setupAudioSink(
        audioSink: GameAudioSink, channel: GameAudioChannel, sampleRate: GameAudioSampleRate
    ) {
        ALogUtil.i(TAG, "GameAudioSink ${audioSink}")

        streamEngine?.apply {
            callFun("setupAudioSink", arrayOf(audioSink, channel, sampleRate))
        }
    }

    /**
     * Unlike video, audio is neither throttled nor gated by isHasPushStream; it needs only a ready
     * node and an engine, and the first frame is reported once.
     */
    override fun pushAudioFrame(audioFrame: GameAudioFrame?, elapse: Long): Boolean {
        if (!engineReady) return false
        synchronized(this) {
            if (streamEngine == null) return false
            if (!hasPushFirstAudioFrame) {
                hasPushFirstAudioFrame = true
                reportForwardState("push_first_frame", 0, "push_audio_first_frame")
                ALogUtil.i(TAG, "push first AudioFrame")
            }
            return streamEngine?.pushAudioFrame(audioFrame) ?: false
        }
    }

    /**
     * Mutes or unmutes both local video and audio; returns false when the node is not ready or
     * either engine call does not return 0. Both calls are always attempted.
     */
    override fun muteStream(mute: Boolean): Boolean {
        ALogUtil.i(TAG, "muteStream $mute cfg:$streamingConfig")
        if (!engineReady || streamEngine == null) return false
        // Muting also stops video frames in pushVideoFrame; unmuting lets them through again.
        isHasPushStream = !mute

        var ret = true
        synchronized(this) {
            if (0 != streamEngine?.muteLocalVideoStream(mute)) {
                ret = false
            }
            if (0 != streamEngine?.muteLocalAudioStream(mute)) {
                ret = false
            }
        }

        return ret
    }

    /**
     * True only when the engine returns 0; without an engine the result is false.
     */
    override fun publishAudioStream(publish: Boolean): Boolean {
        ALogUtil.i(TAG, "publishAudioStream $publish")
        return streamEngine?.muteLocalAudioStream(!publish) == 0
    }

    override fun setRTCAudioEventListener(
        listener: RTCAudioEventListener, channel: GameAudioChannel, sampleRate: GameAudioSampleRate
    ) {
        ALogUtil.i(
            TAG,
            "setRTCAudioEventListener $listener channel:$channel sampleRate:$sampleRate"
        )
        streamEngine?.setRTCAudioEventListener(listener, channel, sampleRate)
    }

    override fun setRTCVideoEventListener(listener: RTCVideoEventListener) {
        ALogUtil.i(TAG, "setRTCVideoEventListener $listener")
        streamEngine?.setRTCVideoEventListener(listener)
    }

    /**
     * The engine's Int result, or -1 when there is no engine.
     */
    override fun pullExternalAudioFrame(audioFrame: GameAudioFrame): Int {
        return streamEngine?.run { callFun("pullExternalAudioFrame", arrayOf(audioFrame)) as Int }
            ?: -1
    }

    /**
     * Forward nodes always report themselves as TransferNode.
     */
    override fun getNodeType(): NodeType {
        return NodeType.TransferNode
    }

    override fun setRuntimeParameters(jsonObject: JSONObject?) {
        streamEngine?.setRuntimeParameters(jsonObject)
    }

    override fun onAppLaunched(packageName: String) {
        ALogUtil.i(TAG, "onAppLaunched $packageName mHasPushStream:$isHasPushStream")
    }

    override fun getRoomInfo(): RoomInfo {
        return roomInfo
    }

    override fun setAppSei(data: String?) {
    }

    override fun dump(pw: PrintWriter?) {
    }

    override fun sendBinaryMessage(uid: String?, message: ByteArray?): Long {
        return 0
    }

    override fun sendToClient(uid: String?, eventType: Int, message: String?) {
    }

    override fun isMainRoom(): Boolean {
        return false
    }

    /**
     * Forward nodes produce no SEI, so an empty buffer is returned.
     */
    override fun generateSei(checkCmd: DelayTest.TestCheckCmd?): ByteBuffer {
        ALogUtil.e(TAG, "generateSei but forward not support SEI !!!")
        return ByteBuffer.allocate(0)
    }

    override fun sendMessage(uid: String?, message: String?, seq: Long): Long {
        return 0
    }

    override fun onStreamConfig(width: Int, height: Int, fps: Int, bitrate: Int) {
        ALogUtil.i(TAG, "onStreamConfig $width $height $fps ${bitrate}")
    }

    /**
     * Only the first description is used, and only its size; fps and bitrate still come from the
     * StreamingConfig. Returns -1 for a null or empty list or null first entry, otherwise 0 even
     * without an engine.
     */
    override fun setVideoEncodeConfigure(videoConfig: List<CaptureConfigure.VideoStreamDescription>?): Int {
        if (videoConfig.isNullOrEmpty()) return -1
        val config = videoConfig[0]
        ALogUtil.i(TAG, "setVideoEncodeConfigure $config")
        if (config == null) return -1
        streamEngine?.setVideoEncoderConfig(
            VideoEncoderConfig(
                config.width,
                config.height,
                streamingConfig.mInitFps,
                streamingConfig.mMaxBitrate,
                streamingConfig.mMinBitratePer
            )
        )

        return 0
    }

    override fun fixedRotation(fixed: Boolean) {

    }

    override fun enableRotation(enable: Boolean) {

    }

    /**
     * Resolution and oversize changes are only logged; the encoder size stays as set by the first
     * frame or setVideoEncodeConfigure.
     */
    override fun updateResolution(width: Int, height: Int) {
        ALogUtil.i(TAG, "updateResolution ${width}x")
    }

    override fun changeOversize(w: Int, h: Int) {
        ALogUtil.i(
            TAG,
            "changeOversize ${w}x${h} crop:${streamingConfig.mCropMode}"
        )

    }

    /**
     * Only logs and always reports success; the encoder profile is not changed.
     */
    override fun updateVideoProfile(
        width: Int, height: Int, fps: Int, kbps: Int, forceUpdate: Boolean
    ): Boolean {
        ALogUtil.i(
            TAG,
            "updateVideoProfile w:$width h:$height fps:$fps kbps:$kbps force:$forceUpdate"
        )
        return true
    }

    /**
     * Event callbacks for the engine; only the join result affects anything beyond logging, by
     * sending the client result and a join_room_result report.
     */
    private fun genEventHandler(): IStreamNodeEventHandler {
        return object : IStreamNodeEventHandler {
            override fun onJoinRoomResult(
                roomId: String?, uid: String?, errorCode: Int, joinType: Int, elapsed: Int
            ) {
                sendForwardResult2Client(
                    if (errorCode == 0) ERROR_CODE_SUCCESS else ERROR_CODE_JOIN_ROOM_FAIL
                )
                reportForwardState("join_room_result", errorCode)
                ALogUtil.i(
                    TAG,
                    "onJoinRoomResult roomid =  $roomId uid =  $uid errorCode = $errorCode joinType = $joinType  elapsed = $elapsed"
                )
            }

            override fun onWarning(warn: Int) {
                ALogUtil.i(TAG, "onWarning $warn")
            }

            override fun onError(error: Int) {
                ALogUtil.i(TAG, "onError $error")
            }

            override fun onLeaveRoom() {
                ALogUtil.i(TAG, "onLeaveRoom")
            }

            override fun onUserJoined(uid: String?, elapsed: Int) {
                ALogUtil.i(TAG, "onUserJoined uid = $uid elapsed = $elapsed")
            }

            override fun onUserLeave(uid: String?, reason: Int) {
                ALogUtil.i(TAG, "onUserLeave uid = $uid reason = $reason")
            }

            override fun onUserMessageReceived(uid: String?, message: String?) {
                ALogUtil.i(TAG, "onUserMessageReceived uid = $uid message = $message")
            }

            override fun onUserBinaryMessageReceived(uid: String?, message: ByteBuffer?) {
                ALogUtil.i(TAG, "onUserBinaryMessageReceived uid = $uid")
            }

            override fun onTokenWillExpire() {
                ALogUtil.i(TAG, "onTokenWillExpire")
            }

            override fun onEvent(key: String?, eventStr: String?) {
                ALogUtil.i(TAG, "onEventkey = $key event = $eventStr")
            }

            override fun onAudioFrameSendStateChanged(
                userId: String?, state: IStreamNodeEventHandler.GameFirstFrameSendState?
            ) {
                ALogUtil.i(TAG, "onAudioFrameSendStateChanged uid = $userId message = ${state?.value()}")
            }

            override fun onEncoderParameter(encoderSetting: EncoderSetting?) {
                ALogUtil.i(
                    TAG,
                    "encoderSetting" + "width = " + encoderSetting?.width + "height = " + encoderSetting?.height + "bitrate = " + encoderSetting?.bitrate + "maxFps = " + encoderSetting?.max_fps + "min_qp = " + encoderSetting?.min_qp + "max_qp = " + encoderSetting?.max_qp + "encoder_type = " + encoderSetting?.encoder_type
                )

            }

            override fun onCaptureConfig(width: Int, height: Int, fps: Int) {
                ALogUtil.i(TAG, "encoderSetting" + "width = " + width + "height = " + height + "fps = " + fps)
            }

            override fun onFirstVideoFrameSend(userid: String?) {
                ALogUtil.i(TAG, "onFirstVideoFrameSend userid = $userid")
            }

            override fun onFirstAudioFrameSend(userid: String?) {
                ALogUtil.i(TAG, "onFirstAudioFrameSend userid = $userid")
            }

            override fun onFirstRemoteVideoFrameDecoded(streamInfo: GameStreamInfo?) {
                ALogUtil.i(TAG, "onFirstRemoteVideoFrameDecoded streamInfo = $streamInfo")
            }

            override fun onStreamInfo(streamInfo: JSONObject?) {

            }

            override fun onUserPublishStream(uid: String?, type: GameMediaStreamType?) {
                ALogUtil.i(TAG, "onUserPublishStream uid = $uid" + "type = ${type?.name}")

            }

            override fun onUserUnPublishStream(
                uid: String?, type: GameMediaStreamType?, removeReason: Int
            ) {
                ALogUtil.i(TAG, "onUserUnPublishStream uid = $uid" + "type = ${type?.name}" + "removeReason = $removeReason")

            }

            override fun onEncodedVideoFrame(
                frame: ByteArray,
                timestampUs: Long,
                timestampDtsUs: Long,
                width: Int,
                height: Int,
                videoCodecType: Int,
                videoPictureType: Int,
                videoRotation: Int
            ) {

            }

            override fun onLogReportDirect(logType: String?, logData: String?) {

            }
        }
    }

    /**
     * Returns the Wtn stream id for a WtnInfo, else the room id, with null turned into an empty
     * string.
     */
    private fun getRoomId(): String {
        val roomId = if (roomInfo is WtnInfo) (roomInfo as? WtnInfo)?.wtnStreamId
        else roomInfo.roomId
        return roomId.orEmpty()
    }

    /**
     * Routes the asynchronous Wtn publish result to the client as success or ERROR_CODE_WTN_FAIL
     * and reports publish_wtn_result.
     */
    private fun setWtnListener(engine: ByteRTCEngineImpl) {
        engine.setWtnHandler(object : WtnEventHandler {
            override fun onPushStreamResult(streamId: String?, errorCode: Int) {
                sendForwardResult2Client(
                    if (errorCode == 0) ERROR_CODE_SUCCESS else ERROR_CODE_WTN_FAIL
                )
                ALogUtil.i(TAG, "onPushStreamResult streamId $streamId code $errorCode")
                reportForwardState("publish_wtn_result", errorCode)
            }

        })
    }

    /**
     * True for I420, NV12 or NV21 frames; a null frame gives false.
     */
    private fun isYuv(frame: GameVideoFrame?): Boolean {
        return frame?.format == GameVideoFrame.PixelFormat.I420 || frame?.format == GameVideoFrame.PixelFormat.NV12 ||
            frame?.format == GameVideoFrame.PixelFormat.NV21
    }

    /**
     * Sends the client a JSON command 64 whose data holds roomId, error (the given code) and
     * state, which is 0 only for ERROR_CODE_SUCCESS and 1 otherwise.
     */
    private fun sendForwardResult2Client(errorCode: Int) {
        ALogUtil.i(TAG, "sendForwardResult2Client errorCode: $errorCode")
        val param = JSONObject()
        val data = JSONObject()
        param.put("command", 64)
        data.put(
            "roomId", getRoomId()
        )
        data.put("error", errorCode)
        param.put("data", data)
        data.apply {
            put(
                "state", if (errorCode == ERROR_CODE_SUCCESS) 0
                else 1
            )
        }
        // Passes a null uid and sequence 0 to StreamManager.sendMessage.
        streamManager.sendMessage(null, param.toString(), 0L)
    }

    /**
     * A non-zero start result also tells the client the Wtn push failed; the stage is reported
     * either way.
     */
    private fun reportWtnPublish(ret: Int) {
        if (ret != 0) sendForwardResult2Client(ERROR_CODE_WTN_FAIL)
        reportForwardState("publish_wtn", ret)
    }

    private fun reportJoinRoom(ret: Int) {
        if (ret != 0) sendForwardResult2Client(ERROR_CODE_JOIN_ROOM_FAIL)
        reportForwardState("join_room", ret)
    }

    /**
     * Milliseconds since the previous call, and it moves the base forward; calls at 1000 and 1250
     * return 0 and then 250.
     */
    private fun calDuration(): Long {
        val current = System.currentTimeMillis()
        val duration = lastStageTime.takeIf { it != 0L }?.let { current - it } ?: 0L
        lastStageTime = current
        return duration
    }

    /**
     * Reports one stage with its code, message and duration; a WtnInfo adds the stream id and type
     * "wtn", a room adds id and type "rtc" only when the room id is non-empty.
     */
    private fun reportForwardState(stage: String, code: Int, msg: String = "") {
        MonitorEngineHelper.reportForwardState(MonitorEngineHelper.ForwardInfo().apply {
            this.stage = stage
            this.code = code
            duration = calDuration()
            this.msg = msg
            if (roomInfo is WtnInfo) {
                wtnStreamId = (roomInfo as WtnInfo).wtnStreamId
                type = "wtn"
            } else {
                val roomId = roomInfo.roomId
                if (!roomId.isNullOrEmpty()) {
                    this.roomId = roomId
                    type = "rtc"
                }
            }
        })
    }

    /**
     * Result codes sent to the client; only ERROR_CODE_SUCCESS yields state 0 in
     * sendForwardResult2Client.
     */
    companion object {
        private const val ERROR_CODE_SUCCESS = 0
        private const val ERROR_CODE_INVALID_ARGUMENT = -8001
        private const val ERROR_CODE_JOIN_ROOM_FAIL = -8002
        private const val ERROR_CODE_ENGINE_ERROR = -8003

        private const val ERROR_CODE_WTN_FAIL = -8021
    }
}
