/*
 * Creates the engine with the Robolectric application and a shared TestHost.Handle, then checks
 * video paths. These are: native frames counted in stream stats, display rotation forwarded both
 * to the inner capture and to a joined player as an orientation command, and the capture class
 * ScreenCaptureFactory returns for each debug.capture.type value. The file also checks the native
 * capture's I420 frames and frame-check tagging of frames pushed through onFrameAvailable.
 * tearDown closes any player and destroys the singleton engine, so each test starts fresh.
 */
package app.stream.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;
import android.view.Surface;

import app.support.init.Bootstrap;

import com.volcengine.cloudgame.cgengine.AudioCaptureType;
import com.volcengine.cloudgame.cgengine.NativeEngine.FrameCaptureNative;
import com.volcengine.cloudgame.cgengine.PodInfo;
import com.volcengine.cloudgame.cgengine.StreamStats;
import com.volcengine.cloudgame.cgengine.StreamingEngine;
import com.volcengine.cloudgame.cgengine.VideoCaptureType;
import com.volcengine.cloudgame.utils.Device;
import com.volcengine.cloudgame.videocapture.FrameCapture;
import com.volcengine.cloudgame.videocapture.GameVideoFrame;
import com.volcengine.cloudgame.videocapture.ScreenCaptureFactory;
import com.volcengine.cloudgame.videocapture.SurfaceTextureCapture;
import com.volcengine.cloudgame.videocapture.SurfaceTextureToYUVCapture;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSystemClock;

/** Frames, rotation, capture selection and native capture; frame-check tagging. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Collects the host callbacks ("first", "join", stats) that the tests await.
     */
    private final TestHost.Handle handle = new TestHost.Handle();
    private TestHost.Player player;

    @Before
    public void setUp() {
        // the host's own context, so the engine's Device watches this test's display
        Bootstrap.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (player != null) {
            player.close();
        }
        StreamingEngine.destroy();
    }

    /**
     * Names the pod and call after the room and requires startGameStreaming to return a non-null
     * result before handing back the concrete engine.
     */
    private CloudGameEngine start(String room, VideoCaptureType video) throws Exception {
        StreamingEngine engine = StreamingEngine.create(RuntimeEnvironment.getApplication(), new PodInfo("pod-" + room, "bytedance"),
                handle, "{}", video, AudioCaptureType.AUDIO_CAPTURE_OUTER);
        assertNotNull(engine.startGameStreaming("caller", "game1", "call-" + room, TestHost.byteParam(room)));
        return (CloudGameEngine) engine;
    }

    @Test
    public void nativeFramesReachTheRtcEngineAndRotationReachesCaptureAndPlayers() throws Exception {
        // Set before start so the inner capture is made with type "3", which the factory test
        // below shows is FrameCaptureNative.
        SystemProperties.set("debug.capture.type", "3");
        CloudGameEngine engine = start("room-video", VideoCaptureType.VIDEO_CAPTURE_INNER);
        String first = handle.await("first", 3000);
        StreamStats stats = handle.stats.poll(5, TimeUnit.SECONDS);
        // A positive encoded frame count shows that native frames reached the RTC engine.
        assertTrue(stats.videoStats.encodedFrameCount > 0);

        player = new TestHost.Player("room-video", "p-video");
        assertEquals("join p-video", handle.await("join", 3000));
        BlockingQueue<Integer> rotations = new LinkedBlockingQueue<>();
        FrameCapture capture = engine.innerCapture;
        // The dynamic proxy forwards every call to the real capture and records the third argument
        // of changeOversize, which carries the Surface rotation.
        engine.innerCapture = (FrameCapture) Proxy.newProxyInstance(FrameCapture.class.getClassLoader(),
                new Class<?>[] {FrameCapture.class}, (proxy, method, args) -> {
                    if (method.getName().equals("changeOversize")) {
                        rotations.add((Integer) args[2]);
                    }
                    return method.invoke(capture, args);
                });
        ShadowDisplay display = Shadows.shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRotation(Surface.ROTATION_90);
        // ROTATION_90 reaches the capture as 1 and the player as an orientation of 270; ROTATION_0
        // gives 0 to both.
        assertEquals(Surface.ROTATION_90, (int) rotations.poll(3, TimeUnit.SECONDS));
        JSONObject command = player.await("command", 3, 3000);
        assertEquals(270, command.getInt("orientation"));
        assertFalse(command.getBoolean("tempt"));
        display.setRotation(Surface.ROTATION_0);
        assertEquals(Surface.ROTATION_0, (int) rotations.poll(3, TimeUnit.SECONDS));
        assertEquals(0, player.await("command", 3, 3000).getInt("orientation"));
        // the RTC engine's first video frame reaches the host as false
        assertEquals("first false", first);
    }

    @Test
    public void factoryPicksTheCaptureAndNativeCaptureDeliversFrames() throws Exception {
        // Type "7" falls back to the YUV capture, and a non-zero argument of 3 gives the native
        // capture even with type "1".
        assertEquals(SurfaceTextureCapture.class, pick("1", 0));
        assertEquals(SurfaceTextureToYUVCapture.class, pick("2", 0));
        assertEquals(FrameCaptureNative.class, pick("3", 0));
        assertEquals(SurfaceTextureToYUVCapture.class, pick("7", 0));
        assertEquals(FrameCaptureNative.class, pick("1", 3));
        // without the hidden display API (no device here) the SurfaceTexture capture does not start
        SystemProperties.set("debug.capture.type", "1");
        FrameCapture texture = ScreenCaptureFactory.getFrameCapture(0);
        Device device = new Device();
        // Init reports failure here; the capture and Device are still released afterwards.
        assertFalse(texture.init(RuntimeEnvironment.getApplication(), (f, pts, i) -> { }, device));
        texture.destory();
        device.release();

        BlockingQueue<GameVideoFrame> frames = new LinkedBlockingQueue<>();
        FrameCaptureNative capture = FrameCaptureNative.getInstance();
        // The native capture needs no Device; null is passed.
        assertTrue(capture.init(RuntimeEnvironment.getApplication(), (f, pts, i) -> frames.add(f), null));
        capture.start();
        for (int n = 0; n < 3; n++) {
            GameVideoFrame f = frames.poll(2, TimeUnit.SECONDS);
            assertEquals(GameVideoFrame.PixelFormat.I420, f.format);
            // An I420 buffer holds stride * height luma bytes plus two quarter-size chroma planes.
            // For example, 16 by 16 gives 256 + 128 = 384 bytes.
            assertEquals(f.stride * f.height * 3 / 2, f.buffer.capacity());
        }
        capture.stop();
        frames.clear();
        // After stop and clear, no new frame arrives within 200 ms.
        assertNull(frames.poll(200, TimeUnit.MILLISECONDS));
    }

    /**
     * Only the class is returned, so every capture made here except FrameCaptureNative is
     * destroyed at once; the later test obtains the native one through getInstance.
     */
    private static Class<?> pick(String type, int ext) {
        SystemProperties.set("debug.capture.type", type);
        FrameCapture capture = ScreenCaptureFactory.getFrameCapture(ext);
        if (!(capture instanceof FrameCaptureNative)) {
            capture.destory();
        }
        return capture.getClass();
    }

    @Test
    public void frameCheckTagsTheNextFramesThenNoneAndTheLastFrameIsPushedAgain() throws Exception {
        CloudGameEngine engine = start("room-check", VideoCaptureType.VIDEO_CAPTURE_OUTER);
        // Asks for two tagged frames with check id c1. The next two frames get frame_index 1 and
        // 2, and the third gets no extent data.
        engine.onUserInput("p1", "{\"op_type\":255,\"event_data\":\"{\\\"frames\\\":2,\\\"check_id\\\":\\\"c1\\\"}\"}");
        assertEquals("{\"op_type\":255,\"check_id\":\"c1\",\"frame_index\":1}", tag(push(engine)));
        assertEquals("{\"op_type\":255,\"check_id\":\"c1\",\"frame_index\":2}", tag(push(engine)));
        assertNull(push(engine).extentData);
        // malformed event_data: one frame is tagged, without a check id
        engine.onUserInput("p1", "{\"op_type\":255,\"event_data\":\"frames=3\"}");
        GameVideoFrame last = push(engine);
        assertEquals("{\"op_type\":255,\"frame_index\":1}", tag(last));
        assertNull(push(engine).extentData);

        // no new frame for frameCheckIntervalMs: the last one goes out again, and takes the next tag
        last = push(engine);
        engine.onUserInput("p1", "{\"op_type\":255,\"event_data\":\"{\\\"frames\\\":1,\\\"check_id\\\":\\\"again\\\"}\"}");
        ShadowSystemClock.advanceBy(Duration.ofMillis(CloudGameEngine.frameCheckIntervalMs));
        long end = System.currentTimeMillis() + 3000;
        while (last.extentData == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("{\"op_type\":255,\"check_id\":\"again\",\"frame_index\":1}", tag(last));
    }

    private static GameVideoFrame push(CloudGameEngine engine) {
        GameVideoFrame frame = new GameVideoFrame();
        // 16 by 16 I420 needs 16 * 16 * 3 / 2 = 384 bytes.
        frame.width = frame.height = frame.stride = 16;
        frame.format = GameVideoFrame.PixelFormat.I420;
        frame.buffer = ByteBuffer.allocateDirect(16 * 16 * 3 / 2);
        // The engine writes any tag into this frame's extentData, which is why the caller inspects
        // the returned frame.
        engine.onFrameAvailable(frame, 0, 0);
        return frame;
    }

    /** The frame's extent data JSON without its interval_ms (time between frames). */
    private static String tag(GameVideoFrame frame) throws Exception {
        // duplicate reads the bytes without moving the frame's own buffer position.
        ByteBuffer data = frame.extentData.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // interval_ms depends on timing, so it must be present but is dropped before the exact
        // string comparison.
        assertNotNull(json.remove("interval_ms"));
        return json.toString();
    }
}
