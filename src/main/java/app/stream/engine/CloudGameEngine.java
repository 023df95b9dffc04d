/*
 * Streams a game's video and audio from this device into an RTC room and exchanges JSON control
 * messages with the players in it. The constructor sets up capture, reporting, display info and a
 * handler thread. startGameStreaming decrypts or takes the room credentials, builds the stream
 * description, starts capture, creates the RTC engine from buildRtcParameters, joins the room and
 * enables video and audio. Capture callbacks and the handler tasks push frames and messages
 * through rtcEngine under the shared lock, and onUserInput dispatches player messages by op_type.
 * dataDownload, dataDownloadStop and dataUpload move archive files over HTTP, and destroyEngine
 * tears everything down in a fixed order.
 */
package app.stream.engine;

import android.content.Context;
import android.graphics.Rect;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;

import app.stream.tracking.ReportConfig;
import app.stream.tracking.ReportManager;
import app.stream.util.CryptoUtils;
import app.stream.util.EventType;
import app.stream.util.FrameCheck;
import app.stream.util.StreamParams;
import app.stream.util.UrlUtils;
import app.support.init.Bootstrap;

import com.android.streamingengine.StreamManager.ICEInfo;
import com.bytedance.datachannelpb.MessageData;
import com.ss.bytertc.engine.RTCVideo;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioFormat;
import com.ss.bytertc.engine.data.AudioSampleRate;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.ClientRole;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.volcengine.cloudgame.BuildConfig;
import com.volcengine.cloudgame.audiocapture.AudioCapture;
import com.volcengine.cloudgame.audiocapture.GameAudioFrame;
import com.volcengine.cloudgame.cgengine.AudioCaptureType;
import com.volcengine.cloudgame.cgengine.EStreamingStatus;
import com.volcengine.cloudgame.cgengine.EncodeConfigure;
import com.volcengine.cloudgame.cgengine.ExitReason;
import com.volcengine.cloudgame.cgengine.FrameAvailableListener;
import com.volcengine.cloudgame.cgengine.GameMediaStreamType;
import com.volcengine.cloudgame.cgengine.HWDeviceContext;
import com.volcengine.cloudgame.cgengine.IEngineEventHandle;
import com.volcengine.cloudgame.cgengine.IGameNotify;
import com.volcengine.cloudgame.cgengine.IUserDataResultHandle;
import com.volcengine.cloudgame.cgengine.PodInfo;
import com.volcengine.cloudgame.cgengine.RtcEngineEventHandler;
import com.volcengine.cloudgame.cgengine.StreamStats;
import com.volcengine.cloudgame.cgengine.StreamingEngine;
import com.volcengine.cloudgame.cgengine.UserDataResult;
import com.volcengine.cloudgame.cgengine.VideoCaptureType;
import com.volcengine.cloudgame.cgengine.WrapperRTCEngine;
import com.volcengine.cloudgame.log.MonitorHelper;
import com.volcengine.cloudgame.utils.Device;
import com.volcengine.cloudgame.utils.ScreenInfo;
import com.volcengine.cloudgame.utils.ScreenUtils;
import com.volcengine.cloudgame.videocapture.FrameCapture;
import com.volcengine.cloudgame.videocapture.GameVideoFrame;
import com.volcengine.cloudgame.videocapture.ScreenCaptureFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudGameEngine extends StreamingEngine implements IGameNotify, FrameAvailableListener,
    ScreenUtils.RotationListener, AudioCapture.Listener {

    private static final String TAG = "ByteStreamingSDK";

    /**
     * Static, so a change affects every instance. It is both the idle time after the last captured
     * frame before frameCheckTask re-pushes that frame, and the period at which the task keeps
     * re-posting itself.
     */
    public static int frameCheckIntervalMs = 1000;

    public Context context;
    public PodInfo podInfo;

    public IEngineEventHandle eventHandler;
    /**
     * Set by getAndSet in onPlayerClose and in the op_type 7 branch, so only the first close of
     * either kind reaches eventHandler; destroyEngine resets it. noActionTimeoutTask and
     * reportStatus report closes without consulting it.
     */
    public final AtomicBoolean playerCloseReported = new AtomicBoolean(false);

    public WrapperRTCEngine rtcEngine;
    public RtcEngineEventHandler rtcEventHandler = new RtcEngineEventHandler(this);


    /**
     * Null when the video capture type is OUTER or after destroyEngine; isInnerCaptureActive,
     * startGameStreaming and onRotationChanged branch on this.
     */
    public FrameCapture innerCapture = null;
    public VideoCaptureType videoCaptureType = VideoCaptureType.VIDEO_CAPTURE_INNER;

    public AudioCapture audioCapture;
    public AudioCaptureType audioCaptureType = AudioCaptureType.AUDIO_CAPTURE_INNER;

    /**
     * Read only by startGameStreaming, for the QP range keys and "i-frame-interval". The values
     * are cast to Integer there, so any other value type throws.
     */
    public Map<String, Object> videoEncodeParams = null;

    public String gameId;
    public final Device displayInfo = new Device();
    public int screenWidth;
    public int screenHeight;

    /**
     * First taken from the display, then replaced by setFrameResolution, which accepts only 0, 90,
     * 180 or 270.
     */
    public int videoRotation = 0;
    /**
     * Passed to AudioCapture in the constructor, before setAudioParams can change it; audioUpdate
     * reads the current value.
     */
    public int audioChannel = 2;
    public String roomId;
    public String callingId;
    public String token;
    public String channelKey;
    public String userId;
    public UserInfo userInfo;
    public String podId;

    public ReportConfig reportConfig;
    public QualityMonitor qualityMonitor;

    public volatile boolean firstFrameSent;
    public boolean initialized;
    public volatile boolean joined = false;
    /**
     * Started in the constructor; engineHandler runs frameCheckTask and noActionTimeoutTask on its
     * looper. lock guards rtcEngine use and the frame-check state shared by the capture thread and
     * this thread.
     */
    public HandlerThread engineThread = new HandlerThread("GEngine");
    public Handler engineHandler;
    public Object lock = new Object();

    /**
     * Null until setAudioParams runs. enableAudio passes it as both input and output format, so
     * setAudioParams has to come before startGameStreaming for the engine to receive a format.
     */
    public AudioFormat audioFormat;


    /**
     * Kept even while no engine exists, so startGameStreaming can re-apply a mute made earlier and
     * onPodJoinedSuccess can skip publishing.
     */
    public boolean localMuted = false;

    /**
     * Filled by op_type 255 messages without the lock, and polled by attachCheckInfo under the
     * lock. The blocking queue makes that hand-off thread-safe. The three fields below describe
     * the check being stamped; remainingFrames counts the frames it still has to tag.
     */
    public LinkedBlockingQueue<FrameCheck> pendingFrameChecks = new LinkedBlockingQueue<>();
    public FrameCheck currentFrameCheck;
    public String currentCheckId = null;
    public int remainingFrames = 0;
    /**
     * A Vector, so single add, remove and isEmpty calls are synchronized. A player who joins twice
     * is stored twice, and remove drops only the first copy.
     */
    public Vector<String> playerIds = new Vector<String>();
    public IUserDataResultHandle userDataResultHandler = null;

    /**
     * Period in milliseconds between progress reports during dataDownload and dataUpload. A value
     * of 0 or less turns the periodic reports off, and only the final report is sent.
     */
    public long reportIntervalMs = 2 * 1000;

    /**
     * dataDownloadStop clears downloadEnabled and waits on downloadLock. The download loop answers
     * by setting downloadInterrupted, restoring downloadEnabled and calling notifyAll.
     */
    public Object downloadLock = new Object();
    public volatile boolean downloadEnabled = true;
    public boolean downloadInterrupted = false;

    public boolean audioLogged = false;

    /**
     * A value of -1 or any non-positive value means there is no idle timeout, because
     * scheduleNoActionTimeout acts only when this is positive.
     */
    public long noActionTimeoutMs = -1;

    public int icePortStart = 0;
    public int icePortEnd = 0;
    public int p2sPortStart = 0;
    public int p2sPortEnd = 0;
    public String p2sIp ;
    public Vector<ICEInfo> iceInfos = null;

    /**
     * Sent as "from" in clarity results. It stays -1 until a clarity change succeeds for the first
     * time.
     */
    public int lastClarity = -1;

    public VideoDescription videoDescription = new VideoDescription();

    /**
     * The last frame handed to the engine, kept so frameCheckTask can push it again.
     * lastFrameTimeMs feeds the interval_ms field of check tags.
     */
    public GameVideoFrame pendingVideoFrame = null;
    public long lastFrameTimeMs = 0;

    /**
     * Makes sendRtcMessage send binary protobuf rather than JSON text. It is set from the extra
     * config and may be switched later by op_type 253 messages.
     */
    public boolean supportPb = false;
    public ExtraConfig extraConfig = null;

    /**
     * Runs on engineHandler after frameCheckIntervalMs without a new frame and re-pushes
     * pendingVideoFrame, with a fresh check tag so the repeat also counts toward a pending check.
     * Texture frames are not repeated; only CPU-side frame formats are.
     */
    public Runnable frameCheckTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (pendingVideoFrame == null || rtcEngine == null || !joined) {
                    // do nothing
                } else {
                    if (pendingVideoFrame.format != GameVideoFrame.PixelFormat.TEXTURE_OES) {
                        attachCheckInfo(pendingVideoFrame);
                        rtcEngine.pushExternalVideoFrame(pendingVideoFrame.getRtcVideoFrame());
                    }
                }
            }
            // Posted outside the lock and whatever the branch did, so the task keeps running every
            // interval until the looper quits in destroyEngine, even before join or when no frame
            // exists.
            engineHandler.postDelayed(this, frameCheckIntervalMs);
        }
    };

    /**
     * Posted by scheduleNoActionTimeout when no input restarts the countdown. It builds command 8
     * with reason 3 and the package name, sends it to every player and reports each player closed
     * with eStreamUserNoOperation. onNoActionTimeout fires once, and only when players are
     * present.
     */
    public final Runnable noActionTimeoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject data = new JSONObject();
                data.put("reason", 3);
                data.put("packageName", gameId);

                JSONObject root = new JSONObject();
                root.put("command", 8);
                root.put("data", data);

                Log.i(TAG, "offline timeout: " + root.toString());

                // The lock keeps destroyEngine from clearing rtcEngine while the loop is sending.
                synchronized (lock) {
                    if (rtcEngine != null) {
                        if (!playerIds.isEmpty()) {
                            eventHandler.onNoActionTimeout();
                        }
                        for (String playerId : playerIds) {
                            sendRtcMessage(playerId, root.toString());
                            eventHandler.onPlayerClose(playerId, EStreamingStatus.eStreamUserNoOperation);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Runs its steps in order: parseExtraConfig sets supportPb, initReport readies reporting
     * before the create event, capture objects are made only for inner capture types, and the
     * screen size comes from the display content rect until setFrameResolution replaces it.
     * AudioCapture receives the sample rate and channel count held at this point.
     */
    public CloudGameEngine(
            Context context,
            PodInfo podInfo,
            IEngineEventHandle eventHandler,
            String extra,
            VideoCaptureType videoCaptureType,
            AudioCaptureType audioCaptureType,
            long startTime) {

        this.context = context;
        this.podInfo = podInfo;

        this.eventHandler = eventHandler;
        this.initialized = true;
        this.videoCaptureType = videoCaptureType;
        this.audioCaptureType = audioCaptureType;
        this.qualityMonitor = new QualityMonitor();

        // A malformed extra string is logged inside parseExtraConfig, and a default ExtraConfig
        // with supportPb false is kept.
        parseExtraConfig(extra);

        // init report and manager
        initReport(podInfo.podId);
        this.podId = podInfo.podId;
        MonitorHelper.reportEngineCreate(podInfo.toString(), RTCVideo.getSDKVersion(), StreamingEngine.version(), podId, videoCaptureType.value(), startTime);

        if (this.qualityMonitor != null) {
            this.qualityMonitor.start();
        }

        WrapperRTCEngine.setPodId(podInfo.podId);


        if (videoCaptureType != VideoCaptureType.VIDEO_CAPTURE_OUTER) {
            this.innerCapture = ScreenCaptureFactory.getFrameCapture(0);
        }

        if (audioCaptureType != AudioCaptureType.AUDIO_CAPTURE_OUTER) {
            this.audioCapture =  new AudioCapture(context, videoDescription.sampleRate, audioChannel);
        }


        ScreenInfo display = displayInfo.getScreenInfo();

        Rect bounds = display.getContentRect();
        screenWidth = bounds.width();
        screenHeight = bounds.height();
        videoRotation = display.getVideoRotation();

        Log.d(TAG, "version:" + BuildConfig.VERSION_CODE + " versionName:" + StreamingEngine.version());
        Log.d(TAG, "create StreamingEngine with podInfo: " + podInfo +
            " screen width:" + screenWidth + " height:" + screenHeight + " rotation:" + display.getDeviceRotation());
        Log.d(TAG, "videoRotation:" + display.getVideoRotation());
        Log.d(TAG, "contentRect:" + display.getContentRect());
        Log.d(TAG, "unlockedVideoRect:" + display.getUnlockedVideoSize().toRect());
        Log.d(TAG, "layerStack:" + displayInfo.getLayerStack());

        // isDefaultProvider is true only for one fixed provider id, so a missing or empty provider
        // id also leads to Bootstrap.init.
        if (!isDefaultProvider()) {
            Bootstrap.init(context);
        }

        // Always null in a new object, so the thread starts here. A HandlerThread can be started
        // only once, which this guard respects.
        if (engineHandler == null) {
            engineThread.start();
            engineHandler = new Handler(engineThread.getLooper());
        }

        // Registered last, after engineHandler exists, because onRotationChanged sends orientation
        // messages that rely on the rest of the set-up.
        displayInfo.setRotationListener(this);

        MonitorHelper.reportScreenSize(screenWidth, screenHeight, "StreamingEngineImpl");
    }

    /**
     * Returns false for a null podInfo or an empty provider id, and true only when the id equals
     * the fixed literal.
     */
    private boolean isDefaultProvider() {
        if (this.podInfo == null || TextUtils.isEmpty(this.podInfo.providerId)) {
            return false;
        }
        return TextUtils.equals(this.podInfo.providerId, "bytedance");
    }

    /**
     * Forwards transfer progress to the handler set by setUserDataResultHandler. When no handler
     * is set, the call does nothing.
     */
    private void reportUserData(String taskStatus, String action, String archiveUri, String localPath, long totalBytes, long completedBytes, long costTimeMs) {
        if (userDataResultHandler != null) {
            UserDataResult result = new UserDataResult(taskStatus, action, archiveUri, localPath, totalBytes, completedBytes, costTimeMs);
            userDataResultHandler.reportStatus(result);
        }
    }


    /**
     * Builds the X-Tt-Logid header value: a 14-digit local timestamp, then four zero-padded
     * three-digit groups taken from the dotted literal, then eight zero-padded random digits, 34
     * characters in all. For example, a random draw of 42 contributes "00000042".
     */
    private String generateLogId() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String currentDate = dateFormat.format(new Date());
        String ipAddress = "10.0.0.0";
        String[] ipParts = ipAddress.split("\\.");
        int u1 = Integer.parseInt(ipParts[0]);
        int u2 = Integer.parseInt(ipParts[1]);
        int u3 = Integer.parseInt(ipParts[2]);
        int u4 = Integer.parseInt(ipParts[3]);
        Random random = new Random();
        int randomEightDigits = random.nextInt(100000000);
        String ipAndRandomDigits = String.format(Locale.getDefault(), "%03d%03d%03d%03d%08d", u1, u2, u3, u4, randomEightDigits);
        return (currentDate + ipAndRandomDigits);

    }

    /**
     * Broadcaster role, external video source, then the stream descriptions. A clarity change in
     * onUserInput calls setVideoResolutions again with the same description.
     */
    private void enableVideo() {

        if (rtcEngine == null) {
            Log.e(TAG, "enableVideo failed RtcEngine is null");
            return;
        }
        rtcEngine.setClientRole(ClientRole.CLIENT_ROLE_BROADCASTER);
        rtcEngine.setExternalVideoSource();
        rtcEngine.setVideoResolutions(videoDescription);
    }

    private void enableAudio() {
        if (rtcEngine == null) {
            Log.e(TAG, "enableAudio failed, RtcEngine is null");
            return;
        }

        rtcEngine.EnableExternalAudioDevice(audioFormat, audioFormat);
    }

    /**
     * Called under lock from onFrameAvailable and frameCheckTask. It clears extentData first so a
     * re-pushed frame object does not keep an old tag. For a check of 3 frames, the first call
     * polls it, remainingFrames goes 3 to 2 and frame_index is 1; the next calls tag 2 and 3.
     * After that, the next frame starts the next queued check or goes untagged.
     */
    private void attachCheckInfo(GameVideoFrame frame) {
        frame.extentData = null;
        long interval = 0;
        // interval_ms is 0 for the first frame ever seen, and after that the time since the
        // previous frame, whether it was captured or re-pushed.
        if (lastFrameTimeMs != 0) {
            interval = System.currentTimeMillis() - lastFrameTimeMs;
        }
        lastFrameTimeMs = System.currentTimeMillis();

        boolean attached = false;
        // A check with a null checkId fails this test, so it tags only the frame that polled it.
        if (remainingFrames > 0 && currentCheckId != null && currentFrameCheck != null) {
            --remainingFrames;
            attached = true;
        } else {
            FrameCheck pendingCheck = pendingFrameChecks.poll();
            if (pendingCheck != null) {
                currentFrameCheck = pendingCheck;
                remainingFrames = pendingCheck.frames;
                currentCheckId = pendingCheck.checkId;
                --remainingFrames;
                attached = true;
            }
        }

        if (attached) {
            try {
                JSONObject info = new JSONObject();
                info.put("op_type", 0xFF);
                info.put("check_id", currentCheckId);
                info.put("frame_index", currentFrameCheck.frames - remainingFrames);
                info.put("interval_ms", interval);

                frame.extentData = ByteBuffer.wrap(info.toString().getBytes());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Broadcasts command 20 to every player. result is 0 when the clarity was applied and 1 when
     * it was not, and from and current carry the previous and the requested clarity.
     */
    private void sendClarityResult(int result, int fromClarity, int toClarity) {
        try {
            JSONObject data = new JSONObject();
            data.put("result", result);
            data.put("from", fromClarity);
            data.put("current", toClarity);

            JSONObject root = new JSONObject();
            root.put("command", 20);
            root.put("data", data);

            broadcastUserMessage(root.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removing the pending task before posting it again makes each call restart the full
     * countdown. setNoActionStopTimeout and op_type 0 input call this.
     */
    private void scheduleNoActionTimeout() {
        if (this.noActionTimeoutMs > 0) {
            engineHandler.removeCallbacks(noActionTimeoutTask);
            engineHandler.postDelayed(
                    noActionTimeoutTask,
                    this.noActionTimeoutMs);
        }
    }

    /**
     * Two lowercase hex digits per byte. Formatter treats a negative byte as unsigned, so {0x0f,
     * (byte) 0xa0} gives "0fa0".
     */
    public static String bytesToHex(final byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }


    /**
     * Filled by parseByteParams. startGameStreaming reads frameRate and maxBitrate from it on
     * every path, including the six-argument overload.
     */
    public StreamParams streamParams = new StreamParams();

    /**
     * Expects Base64 data holding a 16-byte IV followed by ciphertext. The key is the MD5 digest,
     * 16 bytes, of a fixed string literal. The plain text must split on '&' into at least 8
     * fields: 0 to 5 give room, channel key, token, user, bitrate and frame rate, field 7 gives
     * orientation, and field 6 is not read. Any exception, such as bad Base64, a decryption
     * failure or a non-numeric field, returns false.
     */
    private boolean parseByteParams(String byteParam) {
        try {
            byte[] byteData = Base64.decode(byteParam, Base64.DEFAULT);
            // Exactly 16 bytes is also rejected, since it would leave no ciphertext after the IV.
            if (byteData.length <= 16) {
                Log.e(TAG, "parameter error ength < 16 : as " + byteData.length);
                MonitorHelper.reportSdkError("error", "byteParam aesParams error " + byteParam);
                return false;
            }
            ByteBuffer buffer = ByteBuffer.wrap(byteData, 0, byteData.length);
            byte[] ivBytes = new byte[16];
            byte[] dataBytes = new byte[byteData.length - 16];

            buffer.get(ivBytes, 0, ivBytes.length);
            buffer.get(dataBytes, 0, dataBytes.length);

            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest("YOUR_PARAM_KEY".getBytes());

            byte[] decrypted = CryptoUtils.decrypt(dataBytes, digest, ivBytes);
            String result = new String(decrypted, StandardCharsets.UTF_8);
            String[] paramList = result.split("&");
            if ( paramList.length < 8 ) {
                MonitorHelper.reportSdkError("error", "byteParam failed " + byteParam);
                Log.e(TAG, "parameter error pls check : " + result);
                return false;
            }
            streamParams.roomId = paramList[0];
            streamParams.channelKey = paramList[1];
            streamParams.token = paramList[2];
            streamParams.userId = paramList[3];
            streamParams.maxBitrate = Integer.parseInt(paramList[4]);
            streamParams.frameRate = Integer.parseInt(paramList[5]);

            // An orientation of -1 maps to 0, and anything else to 270 minus the value; for
            // example, 90 becomes 180 and 0 becomes 270.
            int orientation = Integer.parseInt(paramList[7]);
            if (orientation == -1) {
                streamParams.rotation = 0;
            } else {
                streamParams.rotation = 270-orientation;
            }

            Log.e(TAG, streamParams.toString());
            return true;

        } catch (Exception e) {
            Log.e(TAG, "parseParams Error: " + e.getMessage());
            MonitorHelper.reportSdkError("error", "byteParam Exception " + byteParam);

        }
        return false;
    }

    private boolean isInnerCaptureActive() {
        return  innerCapture != null;
    }

    /**
     * Maps Surface rotation constants to degrees with 90 and 270 swapped, so ROTATION_90 gives
     * 270. An unknown value gives 0.
     */
    private int rotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0: return  0;
            case Surface.ROTATION_90: return   270;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 90;
        }
        return 0;
    }

    /**
     * The device id passed in is the pod id; these common fields go with every report
     * ReportManager sends.
     */
    private void initReport(String deviceId) {
        HashMap<String, String> commonParamMap = new HashMap<>();
        commonParamMap.put("device_id", deviceId);
        commonParamMap.put("host_aid", "YOUR_HOST_AID");
        commonParamMap.put("sdk_version", String.valueOf(BuildConfig.VERSION_CODE));
        commonParamMap.put("sdk_version_name", StreamingEngine.version());

        reportConfig = new ReportConfig();
        ReportManager.getInstance().init(context, commonParamMap, reportConfig);
    }

    /**
     * Returns the engine's result, or 0 when nothing was sent: no engine, or a protobuf conversion
     * that returned null.
     */
    private long sendRtcMessage(String userId, String message) {
        long result = 0;
        if (supportPb && rtcEngine != null) {
            byte[] pbData = MessageData.fromJson(message);
            if (pbData != null) {
                result = rtcEngine.sendBinaryMessage(userId, pbData);
            } else {
                Log.e(TAG, "fromJson failed.");
            }
        } else if (rtcEngine != null) {
            result = rtcEngine.sendMessage(userId, message);
        }

        return result;

    }

    /**
     * Starts from a fresh ExtraConfig on every call and reads only support_pb. A missing or
     * JSON-null key leaves supportPb unchanged.
     */
    private void parseExtraConfig(String extraStr) {
        extraConfig = null;
        extraConfig = new ExtraConfig();
        Log.i(TAG, "extra " + extraStr);
        try {
            JSONObject extraJson = new JSONObject(extraStr);
            if (extraJson.has("support_pb") && !extraJson.isNull("support_pb")) {
                extraConfig.supportPb = extraJson.getBoolean("support_pb");
                supportPb = extraConfig.supportPb;
            }
        } catch (JSONException e) {
            Log.e(TAG, "parseExtraConfig  error > " + e.toString());
        }
        Log.i(TAG, "parseExtraConfig " + extraConfig.toString());
    }



    /**
     * Rejects a width or height of 200 or less and any rotation that is not a right-angle
     * multiple; 1280x720 at 90 is accepted, 200x720 is not. The values take effect only in the
     * stream description built by the next startGameStreaming.
     */
    @Override
    public boolean setFrameResolution(int frameWidth, int frameHeight, int rotation) {
        if (frameWidth <= 200 || frameHeight <= 200 ||
                (rotation != 0 &&
                        rotation != 90 &&
                        rotation != 180 &&
                        rotation != 270)
        ) {
            MonitorHelper.reportSdkError("error",
                    "setFrameResolution width:" + frameWidth +
                    " height:" + frameHeight +
                    " rotation:" + rotation);
            Log.e(TAG, "setFrameResolution argument illegal. "
                    + "width:" + frameWidth
                    + ", height:" + frameHeight
                    + ", rotation" + rotation
            );
            return false;
        }

        this.screenWidth = frameWidth;
        this.screenHeight = frameHeight;
        this.videoRotation = rotation;
        return true;
    }

    @Override
    public void setVideoEncodeParams(Map<String, Object> params) {
        this.videoEncodeParams = params;
    }

    /**
     * The flag is stored even without an engine; startGameStreaming applies it once the engine
     * exists.
     */
    @Override
    public void muteLocalStream(boolean mute) {
        if (rtcEngine != null) {
            rtcEngine.muteLocalVideoStream(mute);
            rtcEngine.muteLocalAudioStream(mute);
        }
        localMuted = mute;
    }

    /**
     * The sample rate and bit depth are stored in videoDescription. audioUpdate reads the sample
     * rate later, and AudioCapture, already built in the constructor, is not reconfigured here.
     */
    @Override
    public void setAudioParams(int samplesPerSecond, int channel, int bitsPerSample) {
        this.audioChannel = channel;
        videoDescription.bitsPerSample = bitsPerSample;
        videoDescription.sampleRate = samplesPerSecond;

        audioFormat = new AudioFormat(
                AudioSampleRate.fromId(samplesPerSecond),
                AudioChannel.fromId(channel)
        );

        Log.i(TAG, "setAudioParams " + "channel:" + channel + " samplesPerSecond:" + samplesPerSecond +
                " bitsPerSample:" + bitsPerSample);
    }

    /**
     * Read only by buildRtcParameters when the engine is created. A start port of 0 or less leaves
     * the range out.
     */
    @Override
    public void setIceConnectPort(int startPort, int endPort) {
        this.icePortStart = startPort;
        this.icePortEnd = endPort;
        Log.i(TAG, "setIceConnectPort start port " + startPort + "  end port" + endPort);
    }

    /**
     * Like the ICE range, included in the engine parameters only when startPort is positive, and
     * read only at engine creation.
     */
    @Override
    public void setP2SConnect(String ip, int startPort, int endPort) {
        this.p2sPortStart = startPort;
        this.p2sPortEnd = endPort;
        this.p2sIp = ip;
        Log.i(TAG, "setP2SPort start port " + startPort + "  end port" + endPort + " ip " + p2sIp);
    }

    @Override
    public void setIceConnectInfos(Vector<ICEInfo> ices) {
        this.iceInfos = ices;
        Log.i(TAG, "setIceConnectInfos " + ices);
    }

    /**
     * The RTC engine's parameters, with the keys ByteRTCEngineImpl.init uses: the QP range and GOP
     * (the i-frame-interval in seconds times the frame rate, else 60 frames), the ICE and P2S port
     * ranges when set, and the ICE entries.
     */
    private JSONObject buildRtcParameters() {
        // VideoDescription.frameRate is static and is set by startGameStreaming just before this
        // runs, so the GOP uses the current stream's frame rate; for example, an interval of 2 at
        // 30 fps gives 60.
        JSONObject root = new JSONObject();
        try {
            JSONObject encodeConfig = new JSONObject();
            encodeConfig.put("min_qp", WrapperRTCEngine.mMinQp);
            encodeConfig.put("max_qp", WrapperRTCEngine.mMaxQp);
            encodeConfig.put("gop", WrapperRTCEngine.mIntervalIFrame > 0 ? WrapperRTCEngine.mIntervalIFrame * VideoDescription.frameRate : 60);
            encodeConfig.put("bitrate_mode", "CBR");
            root.put("rtc.video_encode_config", encodeConfig);
            root.put("rtc.autoaudiocapture", false);
            if (icePortStart > 0) {
                JSONObject localPortRange = new JSONObject();
                localPortRange.put("start_port", icePortStart);
                localPortRange.put("end_port", icePortEnd);
                root.put("rtc.iceconnection_localportrange", localPortRange);
            }
            if (p2sPortStart > 0) {
                JSONObject p2sPortRange = new JSONObject();
                p2sPortRange.put("start_port", p2sPortStart);
                p2sPortRange.put("end_port", p2sPortEnd);
                p2sPortRange.put("ip", p2sIp);
                root.put("rtc.iceconnection_p2sportrange", p2sPortRange);
            }
            if (iceInfos != null) {
                JSONArray ices = new JSONArray();
                for (ICEInfo ice : iceInfos) {
                    JSONObject iceJson = new JSONObject();
                    iceJson.put("isp", String.valueOf(ice.isp));
                    iceJson.put("inner_port", ice.innerPort);
                    iceJson.put("public_ip", ice.publicIp);
                    iceJson.put("public_port", ice.publicPort);
                    ices.put(iceJson);
                }
                root.put("rtc.iceconnection_iceinfos", ices);
            }
        } catch (JSONException e) {
            Log.e(TAG, "buildRtcParameters " + e);
        }
        return root;
    }

    /**
     * The interval applies to later dataDownload and dataUpload calls; 0 or less turns off their
     * periodic reports.
     */
    @Override
    public void setUserDataResultHandler(IUserDataResultHandle handler, long intervalMillis) {
        userDataResultHandler = handler;
        reportIntervalMs = intervalMillis;
    }

    /**
     * Blocks the calling thread. It returns 0 on success, -1 for an empty argument, -4 for a
     * socket timeout, a total time past readTimeoutMs or a stop request, and -2 for signing
     * failure, other I/O errors, a non-2xx reply or a null body.
     */
    @Override
    public int dataDownload(String archiveUri, String localPath, int connectTimeoutMs, int readTimeoutMs) {
        if (TextUtils.isEmpty(archiveUri) || TextUtils.isEmpty(localPath)) {
            return -1;
        }
        Log.d(TAG, "dataDownload archiveUrl: " + archiveUri + " targetFile" + localPath);
        String url = UrlUtils.buildDownloadUrl(archiveUri);
        String sign = null;
        try {
            // Signs the query string after '?'. With no '?', indexOf returns -1 and the whole URL
            // is signed.
            sign = UrlUtils.sign(url.substring(url.indexOf("?") + 1));
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
        Log.d(TAG, "dataDownload url: " + url + " sign" + (sign == null ? "null" : "***"));
        Request request = new Request.Builder().addHeader("Agw-Auth", sign).url(url).build();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A timeout of 0 or less keeps the OkHttp default.
        if (connectTimeoutMs > 0) {
            builder.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
        }
        if (readTimeoutMs > 0) {
            builder.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
        }
        OkHttpClient client = builder.build();
        Call call = client.newCall(request);
        Response response = null;

        try {
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
            if (e instanceof SocketTimeoutException) {
                Log.i(TAG, "dataDownload: connect timeout: " + connectTimeoutMs);
                return -4;
            } else {
                return -2;
            }
        }

        int code = 0;
        if (response.isSuccessful()) {
            File destFile = new File(localPath);
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                is = response.body().byteStream();
                fos = new FileOutputStream(destFile);

                byte[] buffer = new byte[2048];
                int length;
                int totalRead = 0;
                long t = SystemClock.uptimeMillis();
                long tStart = t;
                // Progress reports fall at the first read at or after each multiple of the
                // interval; with 2000 ms that is at 2000, 4000 and so on.
                long nextReportMs = reportIntervalMs;
                boolean timeout = false;
                while ((length = is.read(buffer)) != -1) {
                    totalRead += length;
                    fos.write(buffer, 0, length);
                    t = SystemClock.uptimeMillis();
                    synchronized (downloadLock) {
                        // readTimeoutMs here limits the whole transfer, not a single read. With
                        // 5000 ms, a download still receiving data at 6 s ends with -4. The stop
                        // flag is checked only after a read returns.
                        if (!downloadEnabled || (readTimeoutMs > 0 && t - tStart > readTimeoutMs)) {
                            try {
                                is.close();
                                fos.flush();
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Restoring downloadEnabled and setting downloadInterrupted before
                            // notifyAll tells the waiting dataDownloadStop that the stop was seen,
                            // which ends its loop.
                            if (!downloadEnabled) {
                                Log.i(TAG, "download will be interrupted");
                                downloadEnabled = true;
                                downloadInterrupted = true;
                                downloadLock.notifyAll();
                            }
                            timeout = true;
                        }
                    }

                    if (timeout) {
                        Log.i(TAG, "dataDownload: download timeout: " + readTimeoutMs + ", cost:" + (t - tStart));
                        return -4;
                    }

                    long elapsed = t - tStart;
                    if (reportIntervalMs > 0 && elapsed >= nextReportMs ) {
                        // The total is passed as 0 because the content length is not read; only
                        // completed bytes and elapsed time are meaningful.
                        reportUserData("user_data_download", "success", archiveUri, localPath, 0, totalRead, elapsed <= 0 ? 1 : elapsed);
                        nextReportMs += reportIntervalMs;
                    }
                }
                // Reached when read returns -1. The final report carries the byte count as both
                // total and completed, with the cost held to at least 1 ms.
                fos.flush();
                Log.i(TAG, "download from: " + url + " to: " + localPath + " success, time:" + (t - tStart));
                long cost = SystemClock.uptimeMillis() - tStart;
                if (cost <= 0) {
                    cost = 1;
                }
                reportUserData("user_data_download", "success", archiveUri, localPath, totalRead, totalRead, cost);
            } catch (IOException | NullPointerException e) {
                // NullPointerException is caught alongside I/O errors, so a null response body
                // becomes -2.
                code = e instanceof SocketTimeoutException ? -4 : -2;
                e.printStackTrace();
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e(TAG, "download from: " + url + " to: " + localPath + " fail: " + response.toString());
            response.close();
            return -2;
        }
        return code;
    }

    /**
     * Waits in slices of timeoutMs, 100 ms by default. If a slice ends without
     * downloadInterrupted, as when no download is running, it sets downloadEnabled back to true
     * and returns; a download that has not yet reached its check then carries on.
     */
    @Override
    public void dataDownloadStop(int timeoutMs) {
        if (timeoutMs <= 0) {
            timeoutMs = 100;
        }
        synchronized (downloadLock) {
            downloadEnabled = false;
            downloadInterrupted = false;
            while(!downloadEnabled) {
                try {
                    downloadLock.wait(timeoutMs);
                    if (!downloadInterrupted) {
                        downloadEnabled = true;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i(TAG, "download has stopped");
    }

    /**
     * Sends the file as a hand-built multipart POST with 5 s connect and read timeouts. It returns
     * 0 on HTTP 200, -1 for an empty argument, and -2 for a missing file, any other status or any
     * exception. Progress reports use file.length() as the total.
     */
    @Override
    public int dataUpload(String archiveUri, String localPath) {
        if (TextUtils.isEmpty(archiveUri) || TextUtils.isEmpty(localPath)) {
            return -1;
        }

        File file = new File(localPath);
        if (!file.exists()) {
            return -2;
        }

        String BOUNDARY ="a5395d853b210835b323b0acaed873c05eae17cf69ff6c0414c6a5b631dc";
        String CONTENT_TYPE = "multipart/form-data;boundary=" + BOUNDARY;
        StringBuffer fileBuffer = new StringBuffer();
        fileBuffer.append("--" + BOUNDARY + "\r\n");

        fileBuffer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + localPath + "\"" + "\r\n");
        fileBuffer.append("Content-Type: application/octet-stream" + "\r\n");
        fileBuffer.append("\r\n");
        StringBuffer endBuffer = new StringBuffer();
        endBuffer.append("\r\n");
        endBuffer.append("--" + BOUNDARY + "--" + "\r\n");
        long t = SystemClock.uptimeMillis();
        long tStart = t;
        long nextReportMs = reportIntervalMs;
        int totalWrite = 0;

        try {
            String logId = generateLogId();
            URL url = new URL(UrlUtils.buildUploadUrl(archiveUri));
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            // Fixed-length streaming needs the exact body size: header bytes plus file length plus
            // trailer bytes, each counted with the same default-charset getBytes used when
            // writing. If the file changes size during the upload, the length no longer matches
            // and the transfer fails with -2.
            httpUrlConnection.setFixedLengthStreamingMode(fileBuffer.toString().getBytes().length + file.length()
                    + endBuffer.toString().getBytes().length);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Agw-Auth-Content", "UNSIGNED-PAYLOAD");
            httpUrlConnection.setRequestProperty("Content-Type", CONTENT_TYPE);
            httpUrlConnection.setRequestProperty("X-Tt-Logid", logId);
            httpUrlConnection.setConnectTimeout(5 * 1000);
            httpUrlConnection.setReadTimeout(5 * 1000);

            // The Agw-Auth value is built for an unsigned payload, matching the Agw-Auth-Content
            // header set above.
            String sign = UrlUtils.buildAuthorization(null, null, null, "UNSIGNED-PAYLOAD");
            httpUrlConnection.setRequestProperty("Agw-Auth", sign);

            DataOutputStream dos = new DataOutputStream(httpUrlConnection.getOutputStream());
            dos.write(fileBuffer.toString().getBytes());
            dos.flush();
            FileInputStream fileInput = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = fileInput.read(buffer, 0, 1024)) != -1) {
                dos.write(buffer, 0, length);
                dos.flush();
                totalWrite += length;
                t = SystemClock.uptimeMillis();
                long elapsed = t - tStart;
                if (reportIntervalMs > 0 && elapsed >= nextReportMs) {
                    reportUserData("user_data_upload", "success", archiveUri, localPath, file.length(), totalWrite, elapsed <= 0 ? 1 : elapsed);
                    nextReportMs += reportIntervalMs;
                }
            }
            fileInput.close();
            dos.write(endBuffer.toString().getBytes());
            dos.flush();
            dos.close();
            Log.d(TAG, "upload response:" + httpUrlConnection.getResponseCode() + ", msg: " + httpUrlConnection.getResponseMessage());
            // The body is read one byte at a time to complete the exchange, and its content is not
            // used.
            if (httpUrlConnection.getResponseCode() == 200) {
                InputStream inputStream = httpUrlConnection.getInputStream();
                StringBuffer inputBuffer = new StringBuffer();
                int ch;
                while ((ch = inputStream.read()) != -1){
                    inputBuffer.append((char) ch);
                }
                inputStream.close();
                t = SystemClock.uptimeMillis();
                long cost = t - tStart;
                if (cost <= 0) {
                    cost = 1;
                }
                reportUserData("user_data_upload", "success", archiveUri, localPath, file.length(), totalWrite, cost);
                return 0;
            } else {
                Log.e(TAG, "upload error logid = " + logId + ", agw-auth = "
                        + (httpUrlConnection.getRequestProperty("Agw-Auth") == null ? "null" : "***"));
                return -2;
            }

        } catch (Exception e) {
            Log.d(TAG, "exception:" + e);
            e.printStackTrace();
        }
        return -2;
    }

    /**
     * Passes a null userId, so the reported host-side user is null.
     */
    @Override
    public IGameNotify startGameStreaming(String gameId, String callingId, String byteParam) {
        return startGameStreaming(null, gameId, callingId, byteParam);
    }

    /**
     * The userId argument is stored only for reporting; the room user id comes from the decrypted
     * parameters. It returns null when they fail to parse.
     */
    @Override
    public IGameNotify startGameStreaming(String userId, String gameId, String callingId, String byteParam) {
        this.userId = userId;
        if (parseByteParams(byteParam)) {
            return startGameStreaming(streamParams.userId, gameId, callingId, streamParams.roomId, streamParams.token, streamParams.channelKey);
        } else {
            Log.e(TAG, "parse byteParam error. callingId=" + callingId + ", byteParam=" + byteParam);
            return null;
        }
    }

    /**
     * Returns this on success and null on any failure. The order matters: the QP and I-frame
     * values go into static WrapperRTCEngine state, and the static frame rate is set before
     * buildRtcParameters reads both. Capture starts before the engine exists, and frames are
     * dropped until joined is set. The capture's EGL context is handed to the engine.
     */
    @Override
    public IGameNotify startGameStreaming(String userId, String gameId, String callingId, String roomId, String token, String channelKey) {
        Log.i(TAG, "startGameStreaming userId:" + userId + " gameId:" + gameId
            + " callingId:" + callingId + " deviceId:" + podId
            + " token:" + (token == null ? "null" : "***"));

        int qpMin = 0;
        int qpMax = 0;
        // A missing QP key leaves that end at 0, and the pair is applied together whenever any
        // encode parameter exists.
        if (videoEncodeParams != null && videoEncodeParams.size() > 0) {
            if (videoEncodeParams.containsKey("vendor.qti-ext-enc-qp-range.qp-p-min")) {
                qpMin = (Integer) videoEncodeParams.get("vendor.qti-ext-enc-qp-range.qp-p-min");
            }
            if (videoEncodeParams.containsKey("vendor.qti-ext-enc-qp-range.qp-p-max")) {
                qpMax = (Integer) videoEncodeParams.get("vendor.qti-ext-enc-qp-range.qp-p-max");
            }
            WrapperRTCEngine.setQpRange(qpMin, qpMax);

            if (videoEncodeParams.containsKey("i-frame-interval")) {
                WrapperRTCEngine.mIntervalIFrame = (Integer) videoEncodeParams.get("i-frame-interval");
            }
        }

        MonitorHelper.reportStreamStart(roomId, channelKey, userId, callingId,
            this.userId, gameId, streamParams.toString(), icePortStart + "-" +icePortEnd + "_" + p2sPortStart + "-" + p2sPortEnd + ":" + p2sIp,
            "" + qpMin + "-" + qpMax);

        this.roomId = roomId;
        this.token = token;
        this.channelKey = channelKey;

        this.gameId = gameId;
        this.callingId = callingId;

        // Taken from streamParams as the last parseByteParams call left them.
        VideoDescription.frameRate = streamParams.frameRate;
        VideoDescription.maxBitrate = streamParams.maxBitrate;

        videoDescription.videoStreamDescriptions.clear();
        EncodeConfigure.VideoStreamDescription stream = new EncodeConfigure.VideoStreamDescription(
                screenWidth,
                screenHeight,
                VideoDescription.frameRate,
                VideoDescription.maxBitrate,
                0);

        videoDescription.videoStreamDescriptions.add(stream);
        Log.i(TAG, "VideoStreamDescription:" + stream.toString());

        // With outer capture, this class starts no capture; it logs an error and continues.
        if (videoCaptureType == VideoCaptureType.VIDEO_CAPTURE_OUTER) {
            MonitorHelper.reportSdkError("error", "mFrameCapturer.init error");
        } else if (innerCapture != null) {
            if (!innerCapture.init(context, this, displayInfo)) {
                Log.e(TAG, "init inner capture failed");
                MonitorHelper.reportSdkError("error", "mInnerCapture.init error");
                return null;
            }
            innerCapture.start();
        }

        if (audioCaptureType == AudioCaptureType.AUDIO_CAPTURE_INNER) {
            if (audioCapture != null) {
                audioCapture.setListener(this);
                audioCapture.start();
            }
        }

        HWDeviceContext hwContext = new HWDeviceContext();
        if (innerCapture != null) {
            innerCapture.getHwContext(hwContext);
        }
        rtcEngine = WrapperRTCEngine.create(this.context, this.channelKey, this.rtcEventHandler,
                hwContext.eglCtx, buildRtcParameters()) ;

        if (rtcEngine == null) {
            Log.e(TAG, "startGameStreaming create error");
            MonitorHelper.reportFatalError("error", "WrapperRTCEngine.create failed");
            return null;
        }

        // Re-applies a mute made before the engine existed, now that muteLocalStream can reach it.
        if (localMuted) {
            muteLocalStream(true);
        }

        userInfo = new UserInfo(userId, "");
        if (!rtcEngine.joinRoom(this.roomId, userInfo, this.token, ChannelProfile.CHANNEL_PROFILE_CLOUD_GAME)) {
            Log.e(TAG, "startGameStreaming joinChannel error");
            MonitorHelper.reportFatalError("error", "WrapperRTCEngine joinRoom failed");
            return null;
        }

        // the client role and the encoder need the room that joinRoom creates
        enableVideo();
        enableAudio();

        // Set last, so capture callbacks push frames only after video and audio are enabled.
        joined = true;
        Log.i(TAG, "startGameStreaming succ");

        return this;
    }

    /**
     * A positive timeout starts the countdown at once. A value of 0 or less is stored but does not
     * cancel a task already posted.
     */
    @Override
    public void setNoActionStopTimeout(long timeoutMs)
    {
        this.noActionTimeoutMs = timeoutMs;
        scheduleNoActionTimeout();
    }

    /**
     * Stops both captures first so no new callbacks start, then quits and joins the handler thread
     * so neither posted task can run, then destroys the static engine under the lock, and finally
     * stops monitoring and releases the display.
     */
    public void destroyEngine()
    {
        MonitorHelper.reportEngineDestroy();

        Log.i(TAG, "destroyEngine start");
        playerCloseReported.set(false);
        if (innerCapture != null) {
            innerCapture.stop();
            innerCapture.destory();
            innerCapture = null;
        }
        if (audioCapture != null) {
            audioCapture.stop();
            audioCapture.release();
            audioCapture = null;
        }

        if (engineThread != null) {
            engineThread.quitSafely();
            try {
                engineThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            engineThread = null;
        }

        // under the lock, so a frame or audio callback still running on a capture thread sees
        // the engine whole or gone
        synchronized (lock) {
            if (rtcEngine != null) {
                WrapperRTCEngine.destroy();
                rtcEngine = null;
            }
        }

        if (rtcEventHandler != null) {
            this.rtcEventHandler = null;
        }

        if (this.qualityMonitor != null) {
            this.qualityMonitor.stop();
            this.qualityMonitor = null;
        }

        if (this.displayInfo != null) {
            this.displayInfo.release();
        }

        Log.i(TAG, "destroyEngine end");
    }

    public AudioFrame lastAudioFrame;

    /**
     * Path for outer audio. audioBuffer must be array-backed, since array() is used; the first
     * call logs the array size once.
     */
    @Override
    public void audioUpdate(ByteBuffer audioBuffer, int samples) {
        if (rtcEngine != null) {
            lastAudioFrame = new AudioFrame(
                audioBuffer.array(), samples,
                AudioSampleRate.fromId(videoDescription.sampleRate),
                AudioChannel.fromId(audioChannel));
            rtcEngine.pushExternalAudioFrame(lastAudioFrame);

            if (!audioLogged) {
                Log.d(TAG, "audioUpdate arraysize:" + audioBuffer.array().length + " samples:" + samples);
                audioLogged = true;
            }
        }
    }

    /**
     * This entry point and the Image one below only log; they do not push video.
     */
    @Override
    public void videoUpdate(ByteBuffer buffer) {
        Log.e(TAG, "use out capture, this interface is not suppost");
    }

    @Override
    public void videoUpdate(Image frame) {
        Log.e(TAG, "use out capture, this interface is not suppost");
    }

    /**
     * Does nothing before the engine exists or after it is destroyed.
     */
    @Override
    public void sendUserMessage(String userId, String message) {
        if (rtcEngine != null) {
            sendRtcMessage(userId, message);
        }
    }

    /**
     * Broadcasts command 8 with the exit reason and package name, then leaves the room. The
     * message goes first, while the players are still in the room to receive it.
     */
    @Override
    public void gameExit(ExitReason reason) {
        MonitorHelper.reportGameExit("" + reason.value());
        Log.i(TAG, "gameExit reason " + reason);
        try {

            JSONObject data = new JSONObject();
            JSONObject root = new JSONObject();
            root.put("command", 8);
            data.put("reason", reason.value());
            data.put("packageName", gameId);
            root.put("data", data);

            broadcastUserMessage(root.toString());

        } catch (JSONException e) {
            Log.e(TAG, "gameExit JSONException " + e.toString());
        }

        synchronized (lock) {
            if (rtcEngine != null) {
                Log.i(TAG, "gameExit leaveRoom " + reason);
                rtcEngine.leaveRoom();
            }
        }
    }

    /**
     * An empty user id skips the bookkeeping, but the host is still notified.
     */
    public void onPlayerJoin(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            playerIds.add(userId);
            qualityMonitor.addUser(userId);
        }

        if (!TextUtils.isEmpty(userId)) {
            MessageUtil.registerUser(userId);
        }

        if (this.eventHandler != null) {
            eventHandler.onPlayerJoin(userId);
        }
    }

    /**
     * A reason of 0 maps to normal quit and anything else to exceptional quit. The player list is
     * always updated, but only the first close is reported.
     */
    public void onPlayerClose(String userId, int reason) {
        if (!TextUtils.isEmpty(userId)) {
            playerIds.remove(userId);
            qualityMonitor.removeUser(userId);
        }

        if (!playerCloseReported.getAndSet(true)) {
            if (this.eventHandler != null) {
                EStreamingStatus status = (reason == 0)
                        ? EStreamingStatus.eStreamUserNormalQuit
                        : EStreamingStatus.eStreamUserExceptionalQuit;
                eventHandler.onPlayerClose(userId, status);
            }
        }
    }

    public void notifyPlayerControl(String userId, String message) {
        if (this.eventHandler != null) {
            eventHandler.onPlayerControl(userId, message);
        }
    }

    /**
     * Forwards any status as a player close, without checking playerCloseReported.
     */
    public void reportStatus(String userId, EStreamingStatus status) {
        if (this.eventHandler != null) {
            eventHandler.onPlayerClose(userId, status);
        }
    }

    public void onFirstFrameSended(boolean capture) {
        if (this.eventHandler != null) {
            eventHandler.onFirstFrameSended(capture);
        }
    }

    /**
     * Fills the target bitrate and frame rate from the engine into the video stats before
     * forwarding them.
     */
    public void onStreamStats(StreamStats stats) {
        if (this.eventHandler != null) {
            if (stats != null && stats.videoStats != null) {
                stats.videoStats.targetKBitrate = rtcEngine.getTargetKBitrate();
                stats.videoStats.targetFrameRate = rtcEngine.getTargetFrameRate();
            }
            eventHandler.onStreamStats(stats);
        }
    }

    /**
     * The room is joined without auto publishing: the stream goes out now, unless the host muted it.
     */
    public void onPodJoinedSuccess() {
        Log.i(TAG, "onPodJoinedSuccess muted:" + localMuted);
        synchronized (lock) {
            if (rtcEngine != null && !localMuted) {
                rtcEngine.pushlishStream();
            }
        }
    }

    public void onUserPublishStream(String uid, GameMediaStreamType type) {
        Log.i(TAG, "onUserPublishStream uid:" + uid + " type:" + type);
    }

    public void onUserUnpublishStream(String uid, GameMediaStreamType type) {
        Log.i(TAG, "onUserUnpublishStream uid:" + uid + " type:" + type);
    }

    /**
     * Path for inner audio. It returns false when no engine exists, so the capture knows the frame
     * was not taken.
     */
    @Override
    public boolean onAudioFrame(GameAudioFrame audioData, long pts) {
        synchronized (lock) {
            if (rtcEngine != null) {
                AudioFrame frame = new AudioFrame(
                    audioData.buffer,
                    audioData.samples,
                    AudioSampleRate.fromId(audioData.sampleRate.value()),
                    AudioChannel.fromId(audioData.channel.value())
                );
                rtcEngine.pushExternalAudioFrame(frame);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Drops frames until joined is set. Texture frames are pushed through the overload that takes
     * true, and the push result is counted as sent or lost in qualityMonitor.
     */
    @Override
    public void onFrameAvailable(GameVideoFrame frame, long pts, long interval) {
        synchronized (lock) {
            if (rtcEngine == null || frame == null || !joined) {
                return;
            }

            // Kept for frameCheckTask, and tagged before the push so the check data goes out with
            // this frame.
            pendingVideoFrame = frame;
            attachCheckInfo(frame);

            boolean result = false;
            if (frame.format == GameVideoFrame.PixelFormat.TEXTURE_OES) {
                result = rtcEngine.pushExternalVideoFrame(frame.getRtcVideoFrame(), true);
            } else {
                result = rtcEngine.pushExternalVideoFrame(frame.getRtcVideoFrame());
            }

            if (result) {
                if (firstFrameSent) {
                    firstFrameSent = false;
                }
                qualityMonitor.onFrameSent(pts);
            } else {
                qualityMonitor.onFramesLost(1);
                Log.e(TAG, "lost a frame......");
            }

            // re-send the last frame if no new frame arrives within the interval
            engineHandler.removeCallbacks(frameCheckTask);
            engineHandler.postDelayed(frameCheckTask, frameCheckIntervalMs);
        }
    }

    /**
     * Returns early without the lock when there are no players. Copying to a HashSet removes
     * duplicate ids, so each player gets one message, and avoids iterating the Vector while it
     * changes; sending order is not kept.
     */
    public void broadcastUserMessage(String message) {
        if (playerIds.isEmpty()) {
            return;
        }

        try {
            synchronized (lock) {
                if (rtcEngine != null) {
                    Iterator<String> playerIterator = new HashSet<>(playerIds).iterator();
                    while (playerIterator.hasNext()) {
                        String userId = playerIterator.next();
                        Log.d(TAG, "sendUserMessage msg=" + message + " to user=" + userId);
                        sendRtcMessage(userId, message);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on op_type. Input operations go to the host, and the reported time covers only
     * that forwarding. Types 5, 6, 8, 9, 11, 12 and 15 are ignored, and any parse error is logged
     * and the message dropped.
     */
    public void onUserInput(String userId, String message) {
        try {
            long start = System.currentTimeMillis();
            JSONObject root = new JSONObject(message);
            int opType = root.getInt("op_type");
            switch (opType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 10:
                case 13:
                case 14: {
                    notifyPlayerControl(userId, message);
                    qualityMonitor.onInputEvent(EventType.fromOpType(opType), System.currentTimeMillis() - start);

                    // Only op_type 0 restarts the idle countdown; the other input types do not.
                    if (opType == 0) {
                        scheduleNoActionTimeout();
                    }
                }
                break;
                case 5:
                case 6:
                case 8:
                case 9:
                case 11:
                case 12:
                case 15:
                break;
                case 7: {
                    Log.e(TAG, "onUserInput EVENT_TYPE_USEROFFLINE uid:" + userId);
                    if (!playerCloseReported.getAndSet(true)) {
                        eventHandler.onPlayerClose(userId, EStreamingStatus.eStreamUserNormalQuit);
                    }
                }
                break;
                case 21: {
                    String body = MessageUtil.parseChannelMessage(root);
                    Log.i(TAG, "EVENT_TYPE_MSG_CHANNEL recv > " + message + " > " + body);
                    if (this.eventHandler != null) {
                        eventHandler.onMsgChannel(userId, body);
                    }
                }
                break;
                case 20:
                {
                    boolean clarityApplied = false;
                    JSONObject eventData = null;
                    Object tempData = root.get("event_data");
                    // event_data may arrive as a JSON object or as a JSON string
                    if (tempData instanceof String) {
                        eventData = new JSONObject((String)tempData);
                    } else {
                        eventData = root.getJSONObject("event_data");
                    }
                    if (eventData != null) {
                        // The clarity is applied only when toStreamIndex gives a positive index
                        // and an engine exists. Either way a result is broadcast, 0 or 1, and
                        // lastClarity moves only on success.
                        int clarity = eventData.getInt("clarity");
                        int index = ClarityUtil.toStreamIndex(clarity);
                        if (index > 0 && rtcEngine != null) {
                            rtcEngine.setClarityIndex(index);
                            rtcEngine.setVideoResolutions(videoDescription);
                            clarityApplied = true;
                        }
                        sendClarityResult(clarityApplied ? 0 : 1, lastClarity, clarity);
                        if (clarityApplied) {
                            lastClarity = clarity;
                        }

                        Log.i(TAG, "to index " + index + " success " + clarityApplied);
                    }
                }
                break;
                case 255: {
                    // Any parse failure sets frames to 1, so one frame gets tagged even when the
                    // check id is missing.
                    FrameCheck frameCheck = new FrameCheck();
                    try {
                        JSONObject eventData = new JSONObject(root.getString("event_data"));
                        frameCheck.frames = eventData.getInt("frames");
                        frameCheck.checkId = eventData.getString("check_id");
                    } catch (JSONException e) {
                        frameCheck.frames = 1;
                    }
                    pendingFrameChecks.offer(frameCheck);
                }
                break;
                case 253: {
                    JSONObject eventData = null;
                    Object tempData = root.get("event_data");
                    if (tempData instanceof String) {
                        eventData = new JSONObject((String)tempData);
                    } else {
                        eventData = root.getJSONObject("event_data");
                    }

                    // Switches the encoding used by sendRtcMessage for every later message to any
                    // player.
                    if (eventData != null && eventData.has("support_pb")) {
                        supportPb = eventData.getBoolean("support_pb");
                        Log.i(TAG, "support_pb " + supportPb);
                    }
                }
                break;
                default:
                    Log.e(TAG, "onUserInput fail default msg:" + message);
            }
        } catch (Exception e) {
            Log.e(TAG, "onUserInput exception: " + e.toString() + "\uff0c msg:" + message);
        }
    }

    /**
     * A null userID means every player, and with no players the call returns. A message is sent
     * only when tempt is true or inner capture is active. It carries command 3 with the degrees.
     */
    public void sendOrientationCommand(String userID, int orientation, boolean tempt) {
        if (userID == null && playerIds.size() == 0) {
            return;
        }

        boolean innerCaptureActive = isInnerCaptureActive();
        if (!(tempt || innerCaptureActive)) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("command", 3);
            json.put("tempt",tempt);
            json.put("orientation", orientation);

            String msgBody = json.toString();

            synchronized (lock) {
                if (rtcEngine != null) {
                    if (userID == null) {
                        for (String playerId :playerIds) {
                            sendRtcMessage(playerId, msgBody);
                        }
                    } else {
                        sendRtcMessage(userID, msgBody);
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "orientationCommand exception: " + e.getMessage());
        }
    }

    /**
     * Builds a separate channel message for each player through MessageUtil; sending is skipped
     * quietly while no engine exists.
     */
    @Override
    public void sendMsgChannel(String message) {
        for (String playerId :playerIds) {
            String msgBody = MessageUtil.buildChannelMessage(playerId, message);
            Log.i(TAG, "sendMsgChannel > " + msgBody);
            sendRtcMessage(playerId, msgBody);
        }
    }

    /**
     * Passes the new rotation to the inner capture, then tells every player the orientation in
     * degrees. Since tempt is false, players are told only while inner capture is active.
     */
    @Override
    public void onRotationChanged(int rotation) {
        Log.i(TAG, "onRotationChanged " + rotation);

        if (innerCapture != null) {
            innerCapture.changeOversize(0,0,rotation);
        }
        sendOrientationCommand(null, rotationToDegrees(rotation), false);
    }

}
