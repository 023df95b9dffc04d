/*
 * Runs a whole session from the host side under Robolectric. It creates the engine with a printing
 * Host handle and starts streaming into a room with an encrypted byteParam. A TestHost.Player in
 * the same process then joins, exchanges control and message-channel traffic, receives an audio
 * frame and stats, and sees the game exit. Each step waits, with a timeout, on the queues TestHost
 * fills, and prints what it does.
 */
package app.stream.engine;

import android.os.SystemProperties;

import com.volcengine.cloudgame.cgengine.AudioCaptureType;
import com.volcengine.cloudgame.cgengine.EStreamingStatus;
import com.volcengine.cloudgame.cgengine.ExitReason;
import com.volcengine.cloudgame.cgengine.IGameNotify;
import com.volcengine.cloudgame.cgengine.PodInfo;
import com.volcengine.cloudgame.cgengine.StreamStats;
import com.volcengine.cloudgame.cgengine.StreamingEngine;
import com.volcengine.cloudgame.cgengine.VideoCaptureType;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app's part, on Robolectric: run with mvn -B -q test -Dtest=HostExample (not part of mvn test).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** The host's callbacks: each one printed (and kept, to wait for it). */
    static class Host extends TestHost.Handle {
        /**
         * Each override prints and then calls super, which queues the event so that await can find
         * it.
         */
        public void onPlayerJoin(String userId) {
            say("[host] onPlayerJoin " + userId);
            super.onPlayerJoin(userId);
        }

        public void onPlayerClose(String userId, EStreamingStatus status) {
            say("[host] onPlayerClose " + userId + " " + status);
            super.onPlayerClose(userId, status);
        }

        public void onPlayerControl(String userId, String message) {
            say("[host] onPlayerControl " + userId + " " + message);
            super.onPlayerControl(userId, message);
        }

        public void onMsgChannel(String userId, String message) {
            say("[host] onMsgChannel " + userId + " " + message);
            super.onMsgChannel(userId, message);
        }

        public void onNoActionTimeout() {
            say("[host] onNoActionTimeout");
            super.onNoActionTimeout();
        }

        public void onFirstFrameSended(boolean capture) {
            say("[host] onFirstFrameSended " + capture);
            super.onFirstFrameSended(capture);
        }

        public void onStreamStats(StreamStats s) {
            say("[host] onStreamStats video: " + s.videoStats.encodedFrameCount + " frames " + s.videoStats.encodedFrameWidth + "x"
                    + s.videoStats.encodedFrameHeight + " " + s.videoStats.sentFrameRate + " fps " + Math.round(s.videoStats.sentKBitrate)
                    + " kbps; audio: " + s.audioStats.sentSampleRate + " Hz " + s.audioStats.numChannels + " ch");
            super.onStreamStats(s);
        }
    }

    static void say(String line) {
        System.out.println(line);
    }

    @Test
    public void run() throws Exception {
        say("set debug.capture.type 3 (native capture)");
        // Set before the engine is created.
        SystemProperties.set("debug.capture.type", "3");
        Host host = new Host();
        StreamingEngine engine = StreamingEngine.create(RuntimeEnvironment.getApplication(), new PodInfo("pod-1", "bytedance"), host,
                "{}", VideoCaptureType.VIDEO_CAPTURE_INNER, AudioCaptureType.AUDIO_CAPTURE_OUTER);
        say("created engine " + StreamingEngine.version());
        // 48000 Hz, 2 channels and 16 bits per sample; the audio frame pushed below matches this.
        engine.setAudioParams(48000, 2, 16);
        // 5 * 60 * 1000 = 300000 ms, five minutes.
        engine.setNoActionStopTimeout(5 * 60 * 1000);

        // room, channel key, token, the pod's user id, max bitrate, frame rate, reserved, orientation
        String byteParam = TestHost.byteParam("room-1", "key1", "token1", "pod-user", "4000", "30", "0", "-1");
        IGameNotify notify = engine.startGameStreaming("caller", "game-1", "call-1", byteParam);
        // The later steps call notify, so they need startGameStreaming to have returned non-null.
        say("startGameStreaming: " + (notify != null ? "streaming in room-1" : "failed"));

        // The anonymous subclass prints each message before super queues it for await.
        TestHost.Player player = new TestHost.Player("room-1", "player-1") {
            @Override
            public void onUserMessageReceived(String from, String message) {
                say("[player] from " + from + ": " + message);
                super.onUserMessageReceived(from, message);
            }
        };
        // Waits up to 3 s for a join event from the engine.
        host.await("join", 3000);
        say("player sends a control input, a message-channel message and a clarity switch");
        player.send("pod-user", "{\"op_type\":0,\"event_data\":{\"x\":100,\"y\":200}}");
        player.send("pod-user", "{\"op_type\":21,\"event_data\":{\"message\":\"hello host\"}}");
        player.send("pod-user", "{\"op_type\":20,\"event_data\":{\"clarity\":0}}");
        // Waits up to 3 s for a player message whose command is 20, dropping any other messages
        // received before it.
        player.await("command", 20, 3000);
        say("host sends a message-channel message");
        notify.sendMsgChannel("hello player");
        // Waits up to 3 s for a player message with op_type 21.
        player.await("op_type", 21, 3000);

        say("frames flow for 2.5 s; one audio frame (10 ms, 48 kHz stereo) is pushed");
        // 480 samples x 2 channels x 2 bytes = 1920 bytes, and 480 / 48000 = 10 ms.
        notify.audioUpdate(ByteBuffer.allocate(480 * 2 * 2), 480);
        // poll returns as soon as the first StreamStats arrives, so the wait can end before 2.5 s.
        host.stats.poll(2500, java.util.concurrent.TimeUnit.MILLISECONDS);

        say("gameExit and destroy");
        notify.gameExit(ExitReason.eExitReasonGameCrash);
        // Waits up to 3 s for a player message with command 8 after gameExit.
        player.await("command", 8, 3000);
        StreamingEngine.destroy();
        // The player leaves only after the engine is destroyed.
        player.close();
    }
}
