/*
 * Tests StreamingEngine as the host uses it: a static engine from create, streaming started with
 * startGameStreaming, which returns an IGameNotify, and host callbacks recorded by
 * TestHost.Handle. TestHost.Player instances join the room and exchange messages with the engine,
 * and the parameters given to the RTC engine are parsed back from its log line. The idle-timeout
 * test drives the engine thread's looper on Robolectric's clock. Each test sets debug.capture.type
 * first and destroys the engine afterwards, since create returns the existing engine until
 * destroy.
 */
package com.volcengine.cloudgame.cgengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;
import android.util.Base64;

import app.stream.engine.TestHost;

import com.android.streamingengine.StreamManager.ICEInfo;
import com.volcengine.cloudgame.BuildConfig;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StreamingEngineTest {
    /**
     * The engine's uid in every room, as players see it in events, although PodInfo names pod1.
     */
    private static final String POD = "pod-user";
    /**
     * Vendor QP keys accepted by setVideoEncodeParams; they appear in the RTC parameters as min_qp
     * and max_qp.
     */
    private static final String QP_MIN = "vendor.qti-ext-enc-qp-range.qp-p-min";
    private static final String QP_MAX = "vendor.qti-ext-enc-qp-range.qp-p-max";
    private final TestHost.Handle handle = new TestHost.Handle();
    private TestHost.Player player;

    @Before
    public void setUp() {
        SystemProperties.set("debug.capture.type", "3");
    }

    @After
    public void tearDown() {
        if (player != null) {
            player.close();
        }
        // Destroying resets the static engine, so the next create makes a new one.
        StreamingEngine.destroy();
    }

    private StreamingEngine create(VideoCaptureType video, AudioCaptureType audio) {
        return StreamingEngine.create(RuntimeEnvironment.getApplication(), new PodInfo("pod1", "bytedance"), handle,
                "{}", video, audio);
    }

    private StreamingEngine create() {
        return create(VideoCaptureType.VIDEO_CAPTURE_INNER, AudioCaptureType.AUDIO_CAPTURE_OUTER);
    }

    private static IGameNotify start(StreamingEngine engine, String room) throws Exception {
        // Returns null for a byte param it cannot use, hence the assertNotNull.
        IGameNotify notify = engine.startGameStreaming("caller", "game1", "call1", TestHost.byteParam(room));
        assertNotNull(notify);
        return notify;
    }

    /** A player joins; the host hears of it. */
    private TestHost.Player join(String room, String uid) throws Exception {
        player = new TestHost.Player(room, uid);
        // The host hears "join <uid>" for every player that enters.
        assertEquals("join " + uid, handle.await("join", 3000));
        return player;
    }

    /** The parameters the RTC stand-in was created with, as it logged them (appId is the channel key). */
    private static JSONObject rtcParameters(String appId) throws Exception {
        // Parses the JSON that follows the prefix in the ByteRTC log; streams started with
        // TestHost.byteParam are looked up as key1.
        return new JSONObject(TestHost.logged("ByteRTC", "createRTCVideoMulti appId:" + appId + " parameters:"));
    }

    private static Map<String, Object> encodeParams(int qpMin, int qpMax, int iFrameInterval) {
        Map<String, Object> params = new HashMap<>();
        params.put(QP_MIN, qpMin);
        params.put(QP_MAX, qpMax);
        // The interval is multiplied by the frame rate of 30: 2 gives a gop of 60 and 3 gives 90.
        params.put("i-frame-interval", iFrameInterval);
        return params;
    }

    @Test
    public void createKeepsOneEngineUntilDestroy() throws Exception {
        // A null context or null pod info gives null and no engine.
        assertNull(StreamingEngine.create(null, new PodInfo("pod1", "bytedance"), handle, "{}",
                VideoCaptureType.VIDEO_CAPTURE_INNER, AudioCaptureType.AUDIO_CAPTURE_OUTER));
        assertNull(StreamingEngine.create(RuntimeEnvironment.getApplication(), null, handle, "{}",
                VideoCaptureType.VIDEO_CAPTURE_INNER, AudioCaptureType.AUDIO_CAPTURE_OUTER));
        StreamingEngine first = create();
        // While an engine exists, create returns it and ignores every new argument.
        assertSame(first, StreamingEngine.create(RuntimeEnvironment.getApplication(), new PodInfo("pod2", "other"),
                new TestHost.Handle(), "{}", VideoCaptureType.VIDEO_CAPTURE_OUTER, AudioCaptureType.AUDIO_CAPTURE_INNER, 1L));
        assertEquals(BuildConfig.VERSION_NAME, StreamingEngine.version());
        start(first, "room-create");
        player = new TestHost.Player("room-create", "p1");
        // The player sees the engine join under POD.
        assertEquals(POD, player.joined.poll(3, TimeUnit.SECONDS));
        StreamingEngine.destroy();
        // Destroy makes the engine leave the room.
        assertEquals("leave " + POD, TestHost.await(player.roomEvents, "leave", 3000));
        assertNotSame(first, create());
    }

    @Test
    public void startWithByteParamJoinsTheRoom() throws Exception {
        StreamingEngine engine = create();
        start(engine, "room-start");
        player = new TestHost.Player("room-start", "player1");
        assertEquals(POD, player.joined.poll(3, TimeUnit.SECONDS));
        assertEquals("join player1", handle.await("join", 3000));
        // A param that isn't base64 gives null without disturbing the stream already running.
        assertNull(engine.startGameStreaming("caller", "game1", "call2", "%% not base64 %%"));
    }

    @Test
    public void startWithRoomTokenAndChannelKey() throws Exception {
        StreamingEngine engine = create();
        // The six-argument form takes room, token and channel key directly; an empty token still
        // returns a notify, and the join fails later with a close naming the caller host3.
        assertNotNull(engine.startGameStreaming("host3", "game3", "call3", "room-six", "", "appkey3"));
        assertEquals("close host3 eStreamUserJoinFailed", handle.await("close", 3000));
        // Destroy and create give a fresh engine for the second attempt.
        StreamingEngine.destroy();
        engine = create();
        assertNotNull(engine.startGameStreaming("host3", "game3", "call3", "room-six", "token3", "appkey3"));
        player = new TestHost.Player("room-six", "p3");
        // With this form the caller, host3, is the engine's uid in the room.
        assertEquals("host3", player.joined.poll(3, TimeUnit.SECONDS));
        assertEquals("join p3", handle.await("join", 3000));
        assertNotNull(rtcParameters("appkey3"));
    }

    @Test
    public void frameResolutionAndEncodeParamsReachTheRtcEngine() throws Exception {
        StreamingEngine engine = create();
        // A width of 200 and a rotation of 45 are refused; 1280x720 at 90 is accepted and shows up
        // in the encoder config below.
        assertFalse(engine.setFrameResolution(200, 720, 0));
        assertFalse(engine.setFrameResolution(1280, 720, 45));
        assertTrue(engine.setFrameResolution(1280, 720, 90));
        engine.setVideoEncodeParams(encodeParams(20, 40, 2));
        start(engine, "room-encode");
        assertEquals("VideoEncoderConfig{1280x720@30 kbps:0-4000}",
                TestHost.logged("ByteStreamingSDK", "setVideoEncoderConfig:"));
        JSONObject config = rtcParameters("key1").getJSONObject("rtc.video_encode_config");
        assertEquals(20, config.getInt("min_qp"));
        assertEquals(40, config.getInt("max_qp"));
        // A gop of 60 is the interval of 2 times 30 frames.
        assertEquals(60, config.getInt("gop"));
    }

    @Test
    public void outerAndInnerAudioReachTheRtcEngine() throws Exception {
        StreamingEngine engine = create();
        engine.setAudioParams(44100, 1, 16);
        IGameNotify notify = start(engine, "room-audio");
        // 882 bytes are 441 samples * 1 channel * 2 bytes, which is 10 ms at 44100 Hz.
        notify.audioUpdate(ByteBuffer.allocate(882), 441);
        assertEquals("first true", handle.await("first true", 3000));
        // Stats arrive within 4 s and reflect the rate and channel count set before start.
        StreamStats stats = handle.stats.poll(4, TimeUnit.SECONDS);
        assertEquals(44100, stats.audioStats.sentSampleRate);
        assertEquals(1, stats.audioStats.numChannels);
        StreamingEngine.destroy();
        // Cleared so the next await sees only the second engine's events.
        handle.events.clear();
        // inner capture: Robolectric's AudioRecord reads zeros, which the capture hands on
        start(create(VideoCaptureType.VIDEO_CAPTURE_OUTER, AudioCaptureType.AUDIO_CAPTURE_INNER), "room-audio2");
        assertEquals("first true", handle.await("first", 3000));
    }

    @Test
    public void icePortsAndInfosReachTheRtcEngine() throws Exception {
        StreamingEngine engine = create();
        // The local range, the p2s ip and range, and the ICE infos set before start all become RTC
        // parameters.
        engine.setIceConnectPort(40000, 40100);
        engine.setP2SConnect("10.1.2.3", 50000, 50100);
        Vector<ICEInfo> ices = new Vector<>();
        ices.add(new ICEInfo(ICEInfo.ISP.TELECOM, 40001, "1.2.3.4", 30001));
        ices.add(new ICEInfo(ICEInfo.ISP.UNICOM, 40002, "5.6.7.8", 30002));
        engine.setIceConnectInfos(ices);
        start(engine, "room-ports");
        JSONObject params = rtcParameters("key1");
        JSONObject local = params.getJSONObject("rtc.iceconnection_localportrange");
        assertEquals(40000, local.getInt("start_port"));
        assertEquals(40100, local.getInt("end_port"));
        JSONObject p2s = params.getJSONObject("rtc.iceconnection_p2sportrange");
        assertEquals(50000, p2s.getInt("start_port"));
        assertEquals(50100, p2s.getInt("end_port"));
        assertEquals("10.1.2.3", p2s.getString("ip"));
        JSONArray infos = params.getJSONArray("rtc.iceconnection_iceinfos");
        assertEquals(2, infos.length());
        JSONObject second = infos.getJSONObject(1);
        // The ISP is written as its enum name.
        assertEquals("UNICOM", second.getString("isp"));
        assertEquals(40002, second.getInt("inner_port"));
        assertEquals("5.6.7.8", second.getString("public_ip"));
        assertEquals(30002, second.getInt("public_port"));
    }

    @Test
    public void muteBeforeAndAfterStart() throws Exception {
        StreamingEngine engine = create();
        // Muted before start, so the start publishes neither stream.
        engine.muteLocalStream(true);
        start(engine, "room-mute");
        join("room-mute", "p7");
        engine.muteLocalStream(false);
        // had the muted start published, the player would have seen both streams first
        assertEquals("publish " + POD + " RTC_MEDIA_STREAM_TYPE_VIDEO", TestHost.await(player.roomEvents, "publish", 3000));
        assertEquals("publish " + POD + " RTC_MEDIA_STREAM_TYPE_AUDIO", TestHost.await(player.roomEvents, "publish", 3000));
        engine.muteLocalStream(true);
        // The empty prefix takes the very next room events, so both unpublishes must follow
        // directly.
        assertEquals("unpublish " + POD + " RTC_MEDIA_STREAM_TYPE_VIDEO", TestHost.await(player.roomEvents, "", 3000));
        assertEquals("unpublish " + POD + " RTC_MEDIA_STREAM_TYPE_AUDIO", TestHost.await(player.roomEvents, "", 3000));
    }

    @Test
    public void idlePlayerIsStoppedAfterTheTimeout() throws Exception {
        StreamingEngine engine = create(VideoCaptureType.VIDEO_CAPTURE_OUTER, AudioCaptureType.AUDIO_CAPTURE_OUTER);
        start(engine, "room-idle");
        TestHost.Player second = join("room-idle", "p10b");
        join("room-idle", "p10");
        // the engine's timer runs on Robolectric's clock: move it on and run what is due
        ShadowLooper looper = Shadows.shadowOf(StreamingEngine.mI.engineThread.getLooper());
        // A 300 ms timeout; after 200 ms the input below resets it.
        engine.setNoActionStopTimeout(300);
        looper.idleFor(Duration.ofMillis(200));
        // The next due time is saved so a rescheduled timer can be told apart.
        Duration due = looper.getNextScheduledTaskTime();
        player.send(POD, "{\"op_type\":0}");
        assertEquals("control p10 {\"op_type\":0}", handle.await("", 3000));
        // the host hears the input before the engine restarts the timer on the RTC thread
        for (int i = 0; i < 300 && looper.getNextScheduledTaskTime().equals(due); i++) {
            Thread.sleep(10);
        }
        // 200 ms after the reset is short of 300, so nothing fires.
        looper.idleFor(Duration.ofMillis(200));
        assertNull(handle.events.poll());
        // Another 100 ms reaches 300 ms since the reset, and the timeout fires.
        looper.idleFor(Duration.ofMillis(100));
        // once for all idle players
        assertEquals("timeout", handle.events.poll());
        assertEquals("close p10b eStreamUserNoOperation", handle.events.poll());
        assertEquals("close p10 eStreamUserNoOperation", handle.events.poll());
        second.close();
        // The remaining player p10 receives command 8 with reason 3 and the package game1 given at
        // start.
        JSONObject data = player.await("command", 8, 3000).getJSONObject("data");
        assertEquals(3, data.getInt("reason"));
        assertEquals("game1", data.getString("packageName"));
    }

    @Test
    public void playerEventsFramesStatsAndErrorsReachTheHost() throws Exception {
        StreamingEngine engine = create();
        start(engine, "room-players");
        // The first-frame event comes before any player joins.
        assertEquals("first false", handle.await("first", 3000));
        assertTrue(TestHost.reported("stream_first_video_frame_success"));
        join("room-players", "p11");
        StreamStats stats = handle.stats.poll(4, TimeUnit.SECONDS);
        // Stats show frames already encoded and targets of 4000 kbps and 30 fps.
        assertTrue(stats.videoStats.encodedFrameCount > 0);
        assertEquals(4000, stats.videoStats.targetKBitrate);
        assertEquals(30, stats.videoStats.targetFrameRate);
        // the stand-in raises no errors: the RTC SDK's error callback is called as the SDK would
        StreamingEngine.mI.rtcEventHandler.onError(1000);
        // The close for an engine error names no player.
        assertEquals("close   eStreamEngineError", handle.await("close", 3000));
        player.close();
        assertEquals("close p11 eStreamUserNormalQuit", handle.await("close", 3000));
    }

    @Test
    public void playerInputReachesTheHost() throws Exception {
        start(create(), "room-input");
        join("room-input", "p12");
        String touch = "{\"op_type\":1,\"event_data\":{\"x\":10,\"y\":20}}";
        player.send(POD, touch);
        assertEquals("control p12 " + touch, handle.await("control", 3000));
        // An op 21 message reaches the host as msg with the sender and the message text from
        // event_data.
        player.sendBinary(POD, "{\"op_type\":21,\"event_data\":{\"uid\":\"p12\",\"seq\":1,\"message\":\"hi\"}}");
        assertEquals("msg p12 hi", handle.await("msg", 3000));
        // Here event_data is a JSON string rather than an object; the answer is command 20 with
        // result 0.
        player.send(POD, "{\"op_type\":20,\"event_data\":\"{\\\"clarity\\\":1}\"}");
        assertEquals(0, player.await("command", 20, 3000).getJSONObject("data").getInt("result"));
    }

    @Test
    public void messagesAndGameExitReachThePlayer() throws Exception {
        // The form without a caller still joins under POD.
        IGameNotify notify = create().startGameStreaming("game13", "call13", TestHost.byteParam("room-send"));
        join("room-send", "p13");
        notify.sendUserMessage("p13", "{\"command\":99}");
        assertNotNull(player.await("command", 99, 3000));
        // The channel message reaches the player as op 21 with its uid and seq 1 for the first
        // message.
        notify.sendMsgChannel("hello");
        JSONObject channel = player.await("op_type", 21, 3000).getJSONObject("event_data");
        assertEquals("p13", channel.getString("uid"));
        assertEquals(1, channel.getInt("seq"));
        assertEquals("hello", channel.getString("message"));
        notify.gameExit(ExitReason.eExitReasonPaasStop);
        JSONObject data = player.await("command", 8, 3000).getJSONObject("data");
        // eExitReasonPaasStop reaches the player as reason 5 with the package name, and then the
        // engine leaves the room.
        assertEquals(5, data.getInt("reason"));
        assertEquals("game13", data.getString("packageName"));
        assertEquals("leave " + POD, TestHost.await(player.roomEvents, "leave", 3000));
    }

    // Rules: parseByteParams
    @Test
    public void byteParamNeedsDataAndEightFieldsAndMapsOrientation() throws Exception {
        StreamingEngine engine = create(VideoCaptureType.VIDEO_CAPTURE_OUTER, AudioCaptureType.AUDIO_CAPTURE_OUTER);
        // Data that decodes but isn't in the byte param format is refused.
        assertNull(engine.startGameStreaming("g", "c", Base64.encodeToString(new byte[16], Base64.NO_WRAP)));
        // Seven fields are refused; the same fields plus an eighth are accepted.
        assertNull(engine.startGameStreaming("g", "c", TestHost.byteParam("r", "k", "t", "u", "4000", "30", "0")));
        assertNotNull(engine.startGameStreaming("g", "c", TestHost.byteParam("room-parse1", "k", "t", "u", "4000", "30", "0", "-1")));
        // An orientation of -1 gives rotation 0, and 90 gives 180 below.
        assertEquals(0, StreamingEngine.mI.streamParams.rotation);
        assertNotNull(engine.startGameStreaming("g", "c", TestHost.byteParam("room-parse2", "k", "t", "u", "4000", "30", "0", "90")));
        assertEquals(180, StreamingEngine.mI.streamParams.rotation);
    }

    // Rules: onUserInput's op types
    @Test
    public void inputOpTypes() throws Exception {
        IGameNotify notify = start(create(VideoCaptureType.VIDEO_CAPTURE_OUTER, AudioCaptureType.AUDIO_CAPTURE_OUTER), "room-ops");
        join("room-ops", "p20");
        // Ops 0, 4 and 14 reach the host as control, unchanged.
        for (int op : new int[] {0, 4, 14}) {
            player.send(POD, "{\"op_type\":" + op + "}");
            assertEquals("control p20 {\"op_type\":" + op + "}", handle.await("", 3000));
        }
        // 5 is ignored and 99 unknown (logged only): the next event is that of the message channel
        player.send(POD, "{\"op_type\":5}");
        player.send(POD, "{\"op_type\":99}");
        player.send(POD, "{\"op_type\":21,\"event_data\":\"plain\"}");
        // A plain string as event_data reaches the host as the message.
        assertEquals("msg p20 plain", handle.await("", 3000));
        // offline closes the player once
        player.send(POD, "{\"op_type\":7}");
        assertEquals("close p20 eStreamUserNormalQuit", handle.await("", 3000));
        // A second offline gives no second close; the next event is op 1's control.
        player.send(POD, "{\"op_type\":7}");
        player.send(POD, "{\"op_type\":1}");
        assertEquals("control p20 {\"op_type\":1}", handle.await("", 3000));
        // clarity: answered with the result, the last clarity set and the one asked for
        player.send(POD, "{\"op_type\":20,\"event_data\":{\"clarity\":0}}");
        JSONObject answer = player.await("command", 20, 3000);
        // from is -1 because no clarity was set before; current is the clarity asked for.
        assertEquals("{\"result\":0,\"from\":-1,\"current\":0}", answer.getJSONObject("data").toString());
        // 253 switches the engine's messages to protobuf
        player.send(POD, "{\"op_type\":253,\"event_data\":{\"support_pb\":true}}");
        player.send(POD, "{\"op_type\":20,\"event_data\":{\"clarity\":-1}}");
        answer = player.await("command", 20, 3000);
        // After op 253, answers carry the binary flag; going from 0 to -1 gives result 1.
        assertTrue(answer.optBoolean("binary"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals(1, data.getInt("result"));
        assertEquals(0, data.getInt("from"));
        assertEquals(-1, data.getInt("current"));
        notify.sendMsgChannel("pb");
        // Channel messages go out binary too once op 253 has been received.
        assertTrue(player.await("op_type", 21, 3000).optBoolean("binary"));
    }

    // Rules: QP range, i-frame interval and ports in the RTC engine's parameters
    @Test
    public void qpFallsBackAndPortsStayOutUnlessSet() throws Exception {
        StreamingEngine engine = create(VideoCaptureType.VIDEO_CAPTURE_OUTER, AudioCaptureType.AUDIO_CAPTURE_OUTER);
        // 0-60 falls back to 18-36, and an interval of 3 gives a gop of 90.
        engine.setVideoEncodeParams(encodeParams(0, 60, 3));
        start(engine, "room-qp1");
        JSONObject params = rtcParameters("key1");
        JSONObject config = params.getJSONObject("rtc.video_encode_config");
        assertEquals(18, config.getInt("min_qp"));
        assertEquals(36, config.getInt("max_qp"));
        assertEquals(90, config.getInt("gop"));
        // No port or ICE parameters appear unless they were set.
        assertFalse(params.has("rtc.iceconnection_localportrange"));
        assertFalse(params.has("rtc.iceconnection_p2sportrange"));
        assertFalse(params.has("rtc.iceconnection_iceinfos"));
        // destroy resets the interval: a new engine without encode params gets 60 frames
        StreamingEngine.destroy();
        // A new engine without encode params gets a gop of 60.
        start(create(VideoCaptureType.VIDEO_CAPTURE_OUTER, AudioCaptureType.AUDIO_CAPTURE_OUTER), "room-qp2");
        assertEquals(60, rtcParameters("key1").getJSONObject("rtc.video_encode_config").getInt("gop"));
    }
}
