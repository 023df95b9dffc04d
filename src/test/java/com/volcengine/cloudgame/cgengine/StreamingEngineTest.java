package com.volcengine.cloudgame.cgengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.SystemProperties;

import app.stream.engine.TestHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamingEngineTest {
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
        StreamingEngine.destroy();
    }

    private StreamingEngine create() {
        return StreamingEngine.create(RuntimeEnvironment.getApplication(), new PodInfo("pod1", "bytedance"), handle,
                "{}", VideoCaptureType.VIDEO_CAPTURE_INNER, AudioCaptureType.AUDIO_CAPTURE_OUTER);
    }

    @Test
    public void startWithByteParamJoinsTheRoomAndTalksToAPlayer() throws Exception {
        StreamingEngine engine = create();
        IGameNotify notify = engine.startGameStreaming("caller", "game1", "call1", TestHost.byteParam("room1"));
        assertNotNull(notify);
        player = new TestHost.Player("room1", "player1");
        assertEquals("join player1", handle.await("join", 3000));
        notify.sendMsgChannel("hello");
        JSONObject m = player.await("op_type", 21, 3000);
        assertEquals("hello", m.getJSONObject("event_data").getString("message"));
        assertNull(engine.startGameStreaming("caller", "game1", "call2", "bm90IGEgcGFyYW0="));
    }
}
