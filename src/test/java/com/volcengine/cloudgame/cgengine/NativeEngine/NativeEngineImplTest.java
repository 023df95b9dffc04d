/*
 * Drives NativeEngineImpl the same way ByteRTCEngineImplTest drives ByteRTCEngineImpl, reusing its
 * recording handler and NV12 frame. Handler calls arrive in a queue as "name [args]" strings and
 * are awaited by prefix. Init parameters are read from the static sVideo field of NativeFunctions.
 * The test joins a room, pushes frames, exchanges text and binary messages with a player, then
 * leaves and uninitialises, with tearDown closing any player before unint.
 */
package com.volcengine.cloudgame.cgengine.NativeEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.stream.engine.TestHost;

import com.ss.bytertc.engine.RTCVideo;
import com.volcengine.cloudgame.audiocapture.GameAudioFrame;
import com.volcengine.cloudgame.cgengine.ByteRTCEngineImplTest;
import com.volcengine.cloudgame.cgengine.HWDeviceContext;
import com.volcengine.cloudgame.cgengine.IStreamNodeEventHandler;
import com.volcengine.cloudgame.cgengine.StreamingConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NativeEngineImpl and NativeEngineEventHandler on the native engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeEngineImplTest {
    private final BlockingQueue<Object> calls = new LinkedBlockingQueue<>();
    // held here: the engine keeps its handler only weakly
    private final IStreamNodeEventHandler handler = ByteRTCEngineImplTest.recorder(calls);
    /**
     * One engine per test instance; tearDown always calls unint on it, after closing any player
     * still open.
     */
    private final NativeEngineImpl engine = new NativeEngineImpl();
    private TestHost.Player player;

    @After
    public void tearDown() {
        if (player != null) {
            player.close();
        }
        engine.unint();
    }

    /** The next call of the handler that starts with prefix. */
    private String await(String prefix) throws InterruptedException {
        // Each poll waits up to 3 s; calls that don't match the prefix are discarded for good, and
        // null comes back once 3 s pass with no call at all.
        for (Object call; (call = calls.poll(3, TimeUnit.SECONDS)) != null; ) {
            if (call.toString().startsWith(prefix)) {
                return call.toString();
            }
        }
        return null;
    }

    @Test
    public void initJoinsPushesAndTalksWithAPlayer() throws Exception {
        Map<String, Object> kv = new HashMap<>();
        kv.put("expected_idc", "idc17");
        // The rtc.ab_label object inside this JSON string is passed on as its own string under
        // rtc.ab_label.
        kv.put("rtcab_config", "{\"rtc.ab_label\":{\"k\":\"v\"}}");
        StreamingConfig config = new StreamingConfig();
        assertEquals(0, engine.init(RuntimeEnvironment.getApplication(), "app17", new HWDeviceContext(), handler, null, kv, config));
        // sVideo is static on NativeFunctions, so it reads the RTC engine that init created.
        Field video = NativeFunctions.class.getDeclaredField("sVideo");
        video.setAccessible(true);
        JSONObject params = ((RTCVideo) video.get(null)).parameters;
        assertEquals("idc17", params.getString("rtc.expected_idc"));
        assertEquals("{\"k\":\"v\"}", params.getString("rtc.ab_label"));
        // The encoder codec name is "auto" although no codec was asked for.
        assertEquals("auto", params.getJSONObject("rtc.video_encoder").getString("codec_name"));

        // Before joining, sendMessage returns -1.
        assertEquals(-1, engine.sendMessage("p17", "{}", 1));
        engine.joinRoom("room17", "token17", "pod17", true, true);
        // The first 35 characters run up to the result code 0 and its comma, so the remaining
        // arguments are not checked.
        assertEquals("onJoinRoomResult [room17, pod17, 0,", await("onJoinRoomResult").substring(0, 35));
        player = new TestHost.Player("room17", "p17");
        // The 19 characters cover the uid p17 only, not the arguments after it.
        assertEquals("onUserJoined [p17, ", await("onUserJoined").substring(0, 19));

        // Each first-frame callback names the engine's uid, pod17.
        assertTrue(engine.pushVideoFrame(ByteRTCEngineImplTest.nv12Frame()));
        assertEquals("onFirstVideoFrameSend [pod17]", await("onFirstVideoFrameSend"));
        assertTrue(engine.pushAudioFrame(new GameAudioFrame(new byte[1920], 480, 48000, 2)));
        assertEquals("onFirstAudioFrameSend [pod17]", await("onFirstAudioFrameSend"));

        player.send("pod17", "{\"op_type\":1}");
        assertEquals("onUserMessageReceived [p17, {\"op_type\":1}]", await("onUserMessage"));
        player.sendBinary("pod17", "{\"op_type\":2}");
        // The binary payload is recorded as a ByteBuffer, so only that its description appears is
        // checked.
        assertTrue(await("onUserBinaryMessageReceived [p17, ").contains("ByteBuffer"));
        engine.sendMessage("p17", "{\"command\":5}", 1);
        assertFalse(player.await("command", 5, 3000).has("binary"));
        // Changed on the config after init; the next send goes out binary.
        config.getBizConfig().mIsSupportPb = true;
        engine.sendMessage("p17", "{\"command\":6}", 2);
        assertTrue(player.await("command", 6, 3000).getBoolean("binary"));

        // Muting audio unpublishes only the audio stream of pod17.
        assertEquals(0, engine.muteLocalAudioStream(true));
        assertEquals("unpublish pod17 RTC_MEDIA_STREAM_TYPE_AUDIO", TestHost.await(player.roomEvents, "unpublish", 3000));
        // An unknown function name gives -1.
        assertEquals(-1, engine.callFun("unknownFunction", new Object[0]));
        assertEquals(0, engine.leaveRoom());
        // onLeaveRoom has no arguments, so args is null and Arrays.toString(null) records "null".
        assertEquals("onLeaveRoom null", await("onLeaveRoom"));
        player.close();
        // Cleared so tearDown does not close the player a second time.
        player = null;
        assertEquals(0, engine.unint());
        assertFalse(engine.pushVideoFrame(ByteRTCEngineImplTest.nv12Frame()));
    }
}
