/*
 * Records the game's video and audio by feeding captured frames into an AvcHevcEncoder, acting as
 * a stream node that publishes nothing. init reads the record fps and bitrate and creates the
 * encoder, while initEncoder stores the output callback and buffer size that startPush needs
 * before it can start that encoder. The first video frame and the first audio frame each configure
 * their codec from that frame's own parameters, and later frames are encoded, video only when the
 * interval checker lets it through. stopPush stops and drops the encoder on a background thread,
 * and awaitStopComplete can wait for that thread. Most other node methods do nothing or return
 * fixed values.
 */
package com.android.streamingengine.StreamManager

import android.content.Context
import android.media.MediaCodecInfo.CodecCapabilities
import android.util.Log
import com.android.cloudgame.utils.IntervalChecker
import com.android.cloudgame.utils.log.ALogUtil
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate
import com.android.streamingengine.Bytedance.GameAudioSink
import com.android.streamingengine.Bytedance.GameVideoFrame
import com.android.streamingengine.Bytedance.GameVideoSink
import com.android.streamingengine.CaptureConfigure
import com.android.streamingengine.GameStreamInfo
import java.io.PrintWriter
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class RecordNode : IStreamNode {
    /**
     * Volatile because stopPush clears it from its own thread while frame and push calls may still
     * read it; every use goes through ?., so a cleared encoder turns those calls into no-ops.
     */
    @Volatile
    private var avcHevcEncoder: AvcHevcEncoder? = null
    /**
     * Gates video encoding to the record fps; its interval is set in initFrameIntervalChecker.
     */
    private var frameIntervalChecker = IntervalChecker()
    private var encodeCallback: EncodedDataCallback? = null
    /**
     * Passed to AvcHevcEncoder.start together with encodeCallback; both are set by initEncoder.
     */
    private var bufferSize: Int = 0
    private lateinit var context: Context
    private var TAG = "RecordNode"

    /**
     * Reset to true only when startPush creates a new encoder, so each encoder's video and audio
     * codecs are set up once.
     */
    @Volatile
    private var firstVideoFrame: Boolean = true
    @Volatile
    private var firstAudioFrame: Boolean = true
    private var bitrate: Int = 0
    private var fps: Int = 0
    private var forceRotation: Boolean = false

    /**
     * Created by each stopPush and counted down when its background stop finishes; it stays
     * non-null afterward, so awaitStopComplete on a finished stop returns true at once.
     */
    @Volatile
    private var stopLatch: CountDownLatch? = null

    companion object {
        /**
         * Fixed AAC bitrate of 192 kbps, used for every audio codec whatever the frame's format.
         */
        private const val AUDIO_BITRATE: Int = 192000
        /**
         * Color formats startVideoCodec accepts; getColorFormat returns -1 for any other pixel
         * format, which fails this check.
         */
        private val supportFormat: Set<Int> = setOf(
            CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            CodecCapabilities.COLOR_FormatYUV420Planar,
            CodecCapabilities.COLOR_FormatSurface
        )

    }

    override fun init(
        context: Context,
        streamingConfig: StreamingConfig,
        roomInfo: RoomInfo,
        mainRoom: Boolean
    ): Boolean {
        // The room id is appended to the log tag, e.g. room "42" gives "RecordNode[42]".
        TAG = "$TAG[${roomInfo.roomId}]"
        this.context = context
        handleStreamConfig(streamingConfig)
        avcHevcEncoder = AvcHevcEncoder()
        return true
    }

    private fun handleStreamConfig(config: StreamingConfig) {
        bitrate = config.recordBitrate
        fps = config.recordFps
        // Non-positive values fall back to 30 fps and 4,000,000 bps, so the checker set up below
        // always gets a positive fps from this path.
        if (fps <= 0) fps = 30
        if (bitrate <= 0) bitrate = 4000000
        this.forceRotation = config.mForceRotation
        this.initFrameIntervalChecker(fps);
    }

    private fun initFrameIntervalChecker(targetFps: Int) {
        if (targetFps <= 0) {
            ALogUtil.e(TAG, "initFrameIntervalChecker but fps invalid fps = $targetFps")
            return;
        }
        // The interval is 1,000,000,000 divided by the fps with integer division: 30 fps gives
        // 33,333,333 and 60 fps gives 16,666,666.
        frameIntervalChecker.setInternal(1000000000L / targetFps);
    }

    override fun updateVideoProfile(
        width: Int,
        height: Int,
        fps: Int,
        kbps: Int,
        forceUpdate: Boolean
    ): Boolean {
        // Accepts any profile change without applying it; the encoder keeps the settings taken
        // from the first frame.
        return true
    }

    override fun onFrameAvailable(frame: GameVideoFrame) {
        if (firstVideoFrame) {
            firstVideoFrame = false
            // The first frame decides the codec's size, color format and rotation; later frames
            // with other sizes do not reconfigure it.
            startVideoCodec(frame)
        }
        // Only frames for which the checker returns true are encoded; the rest are skipped.
        if (frameIntervalChecker.check()) {
            // Routing uses the raw format value: one value goes to the texture path, another to
            // the native path, and all others to the YUV path with the frame's buffer and stride.
            if (frame.format == 11) {
                avcHevcEncoder?.encodeOESTextureFrame(
                    frame.textureId,
                    frame.width,
                    frame.height,
                    frame
                )
            } else if (frame.format == 0) {
                avcHevcEncoder?.encodeNativeVideoFrame(frame)
            } else {
                avcHevcEncoder?.encodeYUVVideoFrame(
                    frame.buffer,
                    frame.width,
                    frame.height,
                    frame.stride,
                    frame
                )
            }
        }


    }

    private fun startVideoCodec(frame: GameVideoFrame) {
        ALogUtil.d(TAG, "startVideoCodec format ${frame.format}")
        // For example, an NV21 frame maps to COLOR_FormatYUV420SemiPlanar here and to
        // InputType.YUV_BUFFER below.
        val colorFormat: Int = getColorFormat(frame)

        ALogUtil.d(TAG, "startVideoCodec colorFormat ${colorFormat}")
        // On an unsupported format only an error is logged. firstVideoFrame is already false, so
        // later frames never retry the start.
        if (supportFormat.contains(colorFormat)) {
            val inputType = when (frame.format) {
                GameVideoFrame.PixelFormat.TEXTURE_OES -> InputType.OES_TEXTURE
                GameVideoFrame.PixelFormat.RGBA -> InputType.NATIVE
                else -> InputType.YUV_BUFFER
            }

            ALogUtil.i(
                TAG,
                "startVideoCodec width ${frame.width} height ${frame.height} colorFormat $colorFormat"
            )
            // HEVC output with iFrameInterval 2 and the record fps and bitrate; hasRotation is the
            // inverse of forceRotation.
            val videoConfig = VideoConfig(
                frame.width,
                frame.height,
                fps,
                bitrate,
                "video/hevc",
                2,
                colorFormat,
                frame.rotation,
                !forceRotation,
                inputType,
                frame.cuCtx
            )
            Log.d(TAG,"startVideoCodec cuCtx ${frame.cuCtx}")
            // The frame's EGL context is passed along with the config.
            avcHevcEncoder?.startVideoCodec(videoConfig, frame.eglContext14)
        } else {
            ALogUtil.e(TAG, "not support color format")
        }
    }

    private fun startAudioCodec(sampleRate: Int, sample: Int, channel: Int) {
        // Sample rate, samples per frame and channel count come from the first audio frame.
        val audioConfig = AudioConfig(
            "audio/mp4a-latm",
            sampleRate,
            sample,
            channel, AUDIO_BITRATE
        )
        avcHevcEncoder?.startAudioCodec(audioConfig)
    }

    override fun enableRotation(enable: Boolean) {

    }

    override fun fixedRotation(fixed: Boolean) {

    }

    /**
     * Must be called before startPush: startPush starts the encoder only when a callback is set,
     * yet returns true either way.
     */
    fun initEncoder(bufferSize: Int, listener: EncodedDataCallback) {
        ALogUtil.i(TAG, "setEncodeListener $listener")
        this.encodeCallback = listener
        this.bufferSize = bufferSize
    }

    override fun pushAudioFrame(audioFrame: GameAudioFrame, elapse: Long): Boolean {
        // Only the first frame configures the audio codec, so its sample rate, samples and channel
        // count apply to the whole recording.
        if (firstAudioFrame) {
            startAudioCodec(
                audioFrame.sampleRate.value(),
                audioFrame.samples,
                audioFrame.channel.value()
            )
            firstAudioFrame = false
        }
        // Every frame's buffer is handed over, including the first one right after the codec is
        // configured.
        avcHevcEncoder?.encodeAudioFrame(audioFrame.buffer)
        return true
    }

    override fun startPush(): Boolean {
        ALogUtil.i(TAG, "startPush")
        // stopPush clears the field, so a push after a stop gets a new encoder, configured again
        // from its first video and audio frames.
        if (avcHevcEncoder == null) {
            avcHevcEncoder = AvcHevcEncoder()
            firstVideoFrame = true
            firstAudioFrame = true
        }
        // True when the encoder has already started or the field is null; in both cases nothing
        // more is done and the call still reports success.
        if (avcHevcEncoder?.hasStart() != false) {
            ALogUtil.i(TAG, "avcHevcEncoder?.hasStart() != false")
            return true;
        }
        // Without a callback from initEncoder this block is skipped and the encoder is never
        // started.
        this.encodeCallback?.run {
            this@RecordNode.avcHevcEncoder?.start(this@RecordNode.context, bufferSize, this)
        }
        return true
    }

    override fun stopPush() {
        // The latch is created before the thread starts, so awaitStopComplete sees it as soon as
        // stopPush returns.
        stopLatch = CountDownLatch(1)
        Thread {
            ALogUtil.i(TAG, "stopPush")
            // Runs off the caller's thread; the field and callback are cleared only after stop
            // returns, and the latch is released last.
            avcHevcEncoder?.stop()
            avcHevcEncoder = null
            encodeCallback = null
            stopLatch?.countDown()
        }.start()
    }

    fun awaitStopComplete(timeoutMs: Long = 30000): Boolean {
        // If stopPush was never called there is nothing to wait for, so it reports done.
        val latch = stopLatch ?: return true
        return try {
            // Returns false if the stop has not finished within timeoutMs, 30 seconds by default.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt()
            false
        }
    }

    override fun pullExternalAudioFrame(audioFrame: GameAudioFrame): Int {
        return 0
    }

    private fun getColorFormat(frame: GameVideoFrame): Int {
        // NV12 and NV21 share the semi-planar format; RGBA and OES both go through a surface.
        when (frame.format) {
            GameVideoFrame.PixelFormat.I420 -> {
                return CodecCapabilities.COLOR_FormatYUV420Planar;
            }

            GameVideoFrame.PixelFormat.NV12, GameVideoFrame.PixelFormat.NV21 -> {
                return CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            }

            GameVideoFrame.PixelFormat.RGBA, GameVideoFrame.PixelFormat.TEXTURE_OES -> {
                return CodecCapabilities.COLOR_FormatSurface;
            }

            else -> return -1;
        }
    }

    override fun onAppLaunched(packageName: String) {
    }

    override fun getNodeType(): NodeType {
        return NodeType.Record
    }

    override fun getStreamEngine(): IStreamingEngine? {
        // No streaming engine is ever attached to this node.
        return null
    }

    override fun getRoomInfo(): RoomInfo {
        // Returns a new RoomInfo on each call, not the one passed to init.
        return RoomInfo()
    }

    override fun requestKeyFrame() {

    }

    override fun refreshToken(token: String?): Int {
        return 0
    }

    override fun generateSei(checkCmd: DelayTest.TestCheckCmd?): ByteBuffer? {
        return null
    }

    override fun setAppSei(data: String?) {
    }

    override fun publish(publish: Boolean) {
    }

    override fun setupRemoteVideoSink(
        streamInfo: GameStreamInfo,
        videoSink: GameVideoSink,
        pixelFormat: Int
    ) {

    }

    override fun setupAudioSink(
        audioSink: GameAudioSink,
        channel: GameAudioChannel,
        sampleRate: GameAudioSampleRate
    ) {
    }

    override fun muteStream(mute: Boolean): Boolean {
        return true
    }

    override fun publishAudioStream(publish: Boolean): Boolean {
        return true
    }

    override fun sendBinaryMessage(uid: String?, message: ByteArray?): Long {
        return 0
    }

    override fun sendToClient(uid: String?, eventType: Int, message: String?) {
    }

    override fun changeRotation(rotation: Int) {
    }

    override fun onStreamConfig(width: Int, height: Int, fps: Int, bitrate: Int) {
        // Only logged; the record settings stay those read in init.
        ALogUtil.i(TAG, "onStreamConfig $width $height $fps $bitrate")
    }

    override fun setRuntimeParameters(jsonObject: JSONObject?) {
    }

    override fun setRTCAudioEventListener(
        listener: RTCAudioEventListener,
        channel: GameAudioChannel,
        sampleRate: GameAudioSampleRate
    ) {
    }

    override fun setRTCVideoEventListener(listener: RTCVideoEventListener) {
    }

    override fun setVideoEncodeConfigure(videoConfig: List<CaptureConfigure.VideoStreamDescription>): Int {
        return 0
    }

    override fun dump(pw: PrintWriter?) {

    }

    override fun isMainRoom(): Boolean {
        // Reports false whatever mainRoom was passed to init.
        return false
    }

    override fun createStreamingEngine(type: EngineFactory.EngineType): Boolean {
        // This node encodes frames through its own encoder, so no engine is created and false is
        // returned.
        ALogUtil.e(TAG, "Record Node doesn't require streamEngine")
        return false
    }

    override fun destroyStreamingEngine() {

    }

    override fun sendMessage(uid: String?, message: String?, seq: Long): Long {
        return 0;
    }

    override fun changeOversize(w: Int, h: Int) {

    }

    override fun updateResolution(width: Int, height: Int) {
        ALogUtil.i(TAG, "updateResolution ${width}x")
    }

}
