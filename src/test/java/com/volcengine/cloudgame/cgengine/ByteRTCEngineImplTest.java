/*
 * Drives ByteRTCEngineImpl through TestHost. A CloudGameEngine from StreamingEngine.create
 * supplies the event handler, TestHost.Handle records host callbacks as strings awaited by prefix,
 * and TestHost.Player joins rooms and exchanges messages with the engine. Further tests check the
 * JSON RtcEventHandler builds from local stats, and the QP and port parameters init writes into
 * the RTC engine, read back through reflection. Every engine made by init is kept so that tearDown
 * can close players, unint engines and destroy the StreamingEngine singleton in that order.
 */
package com.volcengine.cloudgame.cgengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import app.stream.engine.CloudGameEngine;
import app.stream.engine.TestHost;

import com.ss.bytertc.engine.RTCVideo;
import com.ss.bytertc.engine.type.LocalAudioStats;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.LocalVideoStats;
import com.volcengine.cloudgame.audiocapture.GameAudioFrame;
import com.volcengine.cloudgame.videocapture.GameVideoFrame;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ByteRTCEngineImpl with RtcEventHandler and StreamNodeEventHandlerImpl on the RTC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ByteRTCEngineImplTest {
    /**
     * Host callbacks arrive here as strings such as "close pod eStreamUserJoinFailed" and are
     * awaited by prefix.
     */
    private final TestHost.Handle handle = new TestHost.Handle();
    /**
     * Every engine from init is kept so tearDown can unint it even when an assertion fails midway.
     */
    private final List<ByteRTCEngineImpl> engines = new ArrayList<>();
    private final List<TestHost.Player> players = new ArrayList<>();

    @After
    public void tearDown() {
        // Players are closed first, then engines are uninitialised, then the static
        // StreamingEngine is destroyed.
        players.forEach(TestHost.Player::close);
        engines.forEach(ByteRTCEngineImpl::unint);
        StreamingEngine.destroy();
    }

    /** Each call of the handler as "method arg0 arg1 ..." in the queue. */
    public static IStreamNodeEventHandler recorder(BlockingQueue<Object> calls) {
        // Implements every handler method with one lambda: onStreamInfo records its first argument
        // as is, which the stats test casts to JSONObject, and any other call records its name
        // plus Arrays.toString of its arguments.
        return (IStreamNodeEventHandler) Proxy.newProxyInstance(IStreamNodeEventHandler.class.getClassLoader(),
                new Class<?>[] {IStreamNodeEventHandler.class}, (proxy, method, args) -> {
                    calls.add(method.getName().equals("onStreamInfo") ? args[0] : method.getName() + " " + java.util.Arrays.toString(args));
                    return null;
                });
    }

    /** A 4x2 NV12 frame in a direct buffer. */
    public static GameVideoFrame nv12Frame() {
        // 12 bytes are 4*2 luma plus 4*1 chroma; stride equals width, so there is no padding.
        GameVideoFrame frame = new GameVideoFrame();
        frame.buffer = ByteBuffer.allocateDirect(12);
        frame.format = GameVideoFrame.PixelFormat.NV12;
        frame.width = frame.stride = 4;
        frame.height = 2;
        return frame;
    }

    /**
     * Sets pod16 as the pod id on the caller's config, asserts that init returns 0 and registers
     * the engine for teardown.
     */
    private ByteRTCEngineImpl init(IStreamNodeEventHandler handler, Map<String, Object> par, StreamingConfig config) {
        ByteRTCEngineImpl rtc = new ByteRTCEngineImpl();
        config.mPodId = "pod16";
        assertEquals(0, rtc.init(RuntimeEnvironment.getApplication(), "app16", new HWDeviceContext(), handler, null, par, config));
        engines.add(rtc);
        return rtc;
    }

    @Test
    public void joinsPushesTalksMutesAndLeaves() throws Exception {
        SystemProperties.set("debug.capture.type", "3");
        CloudGameEngine engine = (CloudGameEngine) StreamingEngine.create(RuntimeEnvironment.getApplication(),
                new PodInfo("pod16", "bytedance"), handle, "{}", VideoCaptureType.VIDEO_CAPTURE_INNER, AudioCaptureType.AUDIO_CAPTURE_OUTER);
        StreamingConfig config = new StreamingConfig();
        // Events from the RTC engine reach the host through this handler, which is why the
        // assertions below read them from handle.
        ByteRTCEngineImpl rtc = init(new StreamNodeEventHandlerImpl(engine), null, config);
        // Before any room is joined, sendMessage returns -1.
        assertEquals(-1, rtc.sendMessage("p16", "{}", 1));
        EncodeConfigure encode = new EncodeConfigure();
        encode.videoStreamDescriptions.add(new EncodeConfigure.VideoStreamDescription(640, 360, 30, 2000, 500));
        assertEquals(0, rtc.setVideoEncodeConfigure(encode));
        // An empty token makes the join fail later, and the host hears a close for uid "pod" with
        // eStreamUserJoinFailed; the return value is not checked.
        rtc.joinRoom("room16", "", "pod", true, false);
        assertEquals("close pod eStreamUserJoinFailed", handle.await("close", 3000));
        // The same join with a token returns 0.
        assertEquals(0, rtc.joinRoom("room16", "token16", "pod", true, false));
        rtc.publish(true);
        TestHost.Player player = new TestHost.Player("room16", "p16");
        TestHost.Player other = new TestHost.Player("room16", "p16b");
        players.add(player);
        players.add(other);
        // Both players join, but only the first join event, p16's, is awaited here; p16b's stays
        // queued.
        assertEquals("join p16", handle.await("join", 3000));

        assertTrue(rtc.pushVideoFrame(nv12Frame()));
        assertTrue(rtc.pushAudioFrame(new GameAudioFrame(new byte[1920], 480, 48000, 2)));
        // The first-frame callback comes only after frames are pushed, and the success report is
        // recorded by TestHost.
        assertEquals("first false", handle.await("first", 3000));
        assertTrue(TestHost.reported("stream_first_video_frame_success"));

        player.send("pod", "{\"op_type\":1,\"x\":5}");
        // A text message from the player reaches the host as control with the sender's uid and the
        // raw JSON.
        assertEquals("control p16 {\"op_type\":1,\"x\":5}", handle.await("control", 3000));
        player.sendBinary("pod", "{\"op_type\":2}");
        // A binary message also arrives as control; only the start of the string is compared.
        assertTrue(handle.await("control", 3000).startsWith("control p16 {\"op_type\":2"));
        // A successful send returns a positive value; with mIsSupportPb off, the player receives
        // the command without a binary flag.
        assertTrue(rtc.sendMessage("p16", "{\"command\":5}", 1) > 0);
        assertFalse(player.await("command", 5, 3000).has("binary"));
        // The flag is changed on the same config object after init and takes effect on the next
        // send: text that is not JSON is then refused with -1, and commands go out binary.
        config.getBizConfig().mIsSupportPb = true;
        assertEquals(-1, rtc.sendMessage("p16", "not json", 2));
        rtc.sendMessage("p16", "{\"command\":6}", 3);
        assertTrue(player.await("command", 6, 3000).getBoolean("binary"));

        // Muting the local video unpublishes only the video stream of uid "pod".
        assertEquals(0, rtc.muteLocalVideoStream(true));
        assertEquals("unpublish pod RTC_MEDIA_STREAM_TYPE_VIDEO", TestHost.await(player.roomEvents, "unpublish", 3000));
        rtc.publish(false);
        // The empty prefix takes the very next room event, so the audio unpublish must follow
        // directly.
        assertEquals("unpublish pod RTC_MEDIA_STREAM_TYPE_AUDIO", TestHost.await(player.roomEvents, "", 3000));
        GameAudioFrame pulled = new GameAudioFrame(new byte[] {1, 2, 3, 4}, 1, 48000, 2);
        // callFun dispatches by name; pullExternalAudioFrame returns 0 and overwrites the buffer,
        // so the bytes 1, 2, 3, 4 come back as four zeros.
        assertEquals(0, rtc.callFun("pullExternalAudioFrame", new Object[] {pulled}));
        assertArrayEquals(new byte[4], pulled.buffer);

        other.close();
        // The other player's departure reaches the host as a close with eStreamUserNormalQuit.
        assertEquals("close p16b eStreamUserNormalQuit", handle.await("close", 3000));
        assertEquals(0, rtc.leaveRoom());
        assertEquals("leave pod", TestHost.await(player.roomEvents, "leave pod", 3000));
        // After unint, pushVideoFrame returns false and joinRoom returns -1; tearDown calls unint
        // on this engine again.
        assertEquals(0, rtc.unint());
        assertFalse(rtc.pushVideoFrame(nv12Frame()));
        assertEquals(-1, rtc.joinRoom("room16", "token16", "pod", true, false));
    }

    /** RtcEventHandler's JSON of the local stats: every field under onLocalStreamStats; a stats without a part gives nothing. */
    @Test
    public void localStreamStatsBecomeStreamInfoJson() throws Exception {
        BlockingQueue<Object> calls = new LinkedBlockingQueue<>();
        // The handler reports through the recording proxy, whose onStreamInfo records the JSON
        // object itself.
        RtcEventHandler handler = new RtcEventHandler(recorder(calls));
        LocalAudioStats audio = new LocalAudioStats();
        audio.sendKBitrate = 64.5f;
        audio.numChannels = 2;
        LocalVideoStats video = new LocalVideoStats();
        video.sentKBitrate = 2000f;
        video.encodedFrameWidth = 1280;
        video.isPSNROn = true;
        handler.getRoomEventHandler().onLocalStreamStats(new LocalStreamStats(audio, video));
        // Stats without video, and null stats, produce no call, which the isEmpty check below
        // proves.
        handler.getRoomEventHandler().onLocalStreamStats(new LocalStreamStats(audio, null));
        handler.getRoomEventHandler().onLocalStreamStats(null);

        JSONObject info = ((JSONObject) calls.poll()).getJSONObject("onLocalStreamStats");
        assertTrue(calls.isEmpty());
        JSONObject a = info.getJSONObject("audioStats");
        // All 7 audio fields and all 15 video fields are written, even unset ones at their
        // defaults, such as targetKBitrate 0.
        assertEquals(7, a.length());
        assertEquals(64.5, a.getDouble("sendKBitrate"), 0.001);
        assertEquals(2, a.getInt("numChannels"));
        JSONObject v = info.getJSONObject("videoStats");
        assertEquals(15, v.length());
        assertEquals(2000, v.getDouble("sentKBitrate"), 0.001);
        assertEquals(1280, v.getInt("encodedFrameWidth"));
        assertEquals(0, v.getInt("targetKBitrate"));
        assertTrue(v.getBoolean("isPSNROn"));
    }

    /**
     * Reads the private mRtcVideo field through reflection; its parameters hold what init passed
     * to the RTC engine.
     */
    private static JSONObject parameters(ByteRTCEngineImpl rtc) throws Exception {
        Field field = ByteRTCEngineImpl.class.getDeclaredField("mRtcVideo");
        field.setAccessible(true);
        return ((RTCVideo) field.get(rtc)).parameters;
    }

    /**
     * Formats the QP range of rtc.video_encode_config as "min-max".
     */
    private static String qp(JSONObject params) throws Exception {
        JSONObject c = params.getJSONObject("rtc.video_encode_config");
        return c.getInt("min_qp") + "-" + c.getInt("max_qp");
    }

    private static String range(JSONObject params, String key) throws Exception {
        JSONObject r = params.optJSONObject(key);
        return r == null ? null : r.getInt("start_port") + "-" + r.getInt("end_port") + (r.has("ip") ? "@" + r.getString("ip") : "");
    }

    /**
     * Builds the par map that init reads min_qp and max_qp from.
     */
    private static Map<String, Object> qp(int min, int max) {
        Map<String, Object> par = new HashMap<>();
        par.put("min_qp", min);
        par.put("max_qp", max);
        return par;
    }

    /** An invalid QP range falls back to 18-36; debug.host.port (default 7778, 0 for none) and debug.host.port_p2s give the port ranges. */
    @Test
    public void initPutsQpRangeAndPortsIntoTheRtcParameters() throws Exception {
        BlockingQueue<Object> calls = new LinkedBlockingQueue<>();
        // A min of 40 above a max of 30 falls back to 18-36; debug.host.port is unset, so the
        // local range is 7778-7778, and with no debug.host.port_p2s there is no p2s range.
        JSONObject p = parameters(init(recorder(calls), qp(40, 30), new StreamingConfig()));
        assertEquals("18-36", qp(p));
        assertEquals("7778-7778", range(p, "rtc.iceconnection_localportrange"));
        assertEquals(null, range(p, "rtc.iceconnection_p2sportrange"));

        // These system properties stay set for the rest of the test, so they apply to every later
        // init in it.
        SystemProperties.set("debug.host.port", "9000");
        SystemProperties.set("debug.host.port_p2s", "9100");
        // 20-50 is kept as given, and the p2s range gets the ip 0.0.0.0.
        p = parameters(init(recorder(calls), qp(20, 50), new StreamingConfig()));
        assertEquals("20-50", qp(p));
        assertEquals("9000-9000", range(p, "rtc.iceconnection_localportrange"));
        assertEquals("9100-9100@0.0.0.0", range(p, "rtc.iceconnection_p2sportrange"));

        SystemProperties.set("debug.host.port", "0");
        // 20-60 falls back to 18-36 where 20-50 was kept; a port of 0 removes the local range
        // altogether.
        p = parameters(init(recorder(calls), qp(20, 60), new StreamingConfig()));
        assertEquals("18-36", qp(p));
        assertEquals(null, range(p, "rtc.iceconnection_localportrange"));
    }
}
