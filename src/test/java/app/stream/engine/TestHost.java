/*
 * Test helpers shared by host-side tests. byteParam builds the encrypted parameter string the
 * engine is started with. Handle turns engine callbacks into queued strings, and Player is a
 * second RTC client in the same room whose callbacks fill JSON and event queues. The await helpers
 * poll those queues against a deadline, taking off and discarding entries that do not match, so
 * the order in which a test waits matters.
 */
package app.stream.engine;

import android.util.Base64;

import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.RTCRoomConfig;
import com.ss.bytertc.engine.RTCVideo;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.MessageConfig;
import com.volcengine.cloudgame.cgengine.EStreamingStatus;
import com.volcengine.cloudgame.cgengine.IEngineEventHandle;
import com.volcengine.cloudgame.cgengine.StreamStats;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Test helpers: the host's event handle, a player in the RTC stand-in, and byteParam. */
public final class TestHost {
    private TestHost() {
    }

    /** Base64 of IV and AES/CBC data of the '&' fields, as parseByteParams reads them. */
    public static String byteParam(String... fields) throws Exception {
        // The key is the 16-byte MD5 digest of a fixed string, so the cipher is AES-128.
        byte[] key = MessageDigest.getInstance("MD5").digest("YOUR_PARAM_KEY".getBytes());
        byte[] iv = new byte[16];
        for (int i = 0; i < iv.length; i++) {
            // A fixed IV makes the result depend only on the fields.
            iv[i] = (byte) (i * 7 + 1);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // For example, the eight default fields joined with '&' make 40 bytes, padded to 48,
        // giving 64 bytes with the IV and 88 Base64 characters.
        byte[] data = cipher.doFinal(String.join("&", fields).getBytes(StandardCharsets.UTF_8));
        ByteBuffer all = ByteBuffer.allocate(16 + data.length).put(iv).put(data);
        return Base64.encodeToString(all.array(), Base64.NO_WRAP);
    }

    /** room, channel key, token, user id, bitrate, frame rate, reserved, orientation. */
    public static String byteParam(String roomId) throws Exception {
        // Uses the same defaults HostExample passes explicitly, differing only in the room.
        return byteParam(roomId, "key1", "token1", "pod-user", "4000", "30", "0", "-1");
    }

    /** Each callback as one line: "join uid", "close uid status", "control uid msg", ... */
    public static class Handle implements IEngineEventHandle {
        /**
         * Callbacks may come on engine threads; the blocking queues hand them over to the test
         * thread.
         */
        public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        public final BlockingQueue<StreamStats> stats = new LinkedBlockingQueue<>();

        public void onPlayerJoin(String userId) {
            events.add("join " + userId);
        }

        public void onPlayerClose(String userId, EStreamingStatus status) {
            events.add("close " + userId + " " + status);
        }

        public void onPlayerControl(String userId, String message) {
            events.add("control " + userId + " " + message);
        }

        public void onMsgChannel(String userId, String message) {
            events.add("msg " + userId + " " + message);
        }

        public void onNoActionTimeout() {
            events.add("timeout");
        }

        public void onFirstFrameSended(boolean capture) {
            events.add("first " + capture);
        }

        public void onStreamStats(StreamStats s) {
            stats.add(s);
        }

        /** The next event that starts with prefix, within the time; null when none came. */
        public String await(String prefix, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            // The remaining time is recomputed each round from end. poll returns null once it runs
            // out, and the loop stops when left reaches 0.
            for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
                String e = events.poll(left, TimeUnit.MILLISECONDS);
                // Events that do not match are taken off the queue and lost.
                if (e != null && e.startsWith(prefix)) {
                    return e;
                }
            }
            return null;
        }
    }

    /** A remote player: a second RTCVideo and RTCRoom in the same process. */
    public static class Player extends IRTCRoomEventHandler {
        public final String uid;
        public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        public final BlockingQueue<String> joined = new LinkedBlockingQueue<>();
        public final RTCVideo video;
        public final RTCRoom room;

        public Player(String roomId, String uid) {
            this.uid = uid;
            // A separate RTCVideo instance named player, with an empty event handler and an empty
            // JSON config, acts as the remote side.
            video = RTCVideo.createRTCVideoMulti(org.robolectric.RuntimeEnvironment.getApplication(), "player", new IRTCVideoEventHandler() {
            }, null, new JSONObject());
            room = video.createRTCRoom(roomId);
            room.setRTCRoomEventHandler(this);
            // The token is token- plus the uid; the room uses the cloud-game channel profile.
            room.joinRoom("token-" + uid, new UserInfo(uid, ""),
                    new RTCRoomConfig(ChannelProfile.CHANNEL_PROFILE_CLOUD_GAME, false, true, true));
        }

        public void send(String podUid, String json) {
            // Sent reliable and ordered to the pod's user id.
            room.sendUserMessage(podUid, json, MessageConfig.RELIABLE_ORDERED);
        }

        /** The next message with this command (or op_type), skipping others. */
        public JSONObject await(String key, int value, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
                JSONObject m = received.poll(left, TimeUnit.MILLISECONDS);
                // optInt falls back to -1, so a message without the key never matches a value of 0
                // or more.
                if (m != null && m.optInt(key, -1) == value) {
                    return m;
                }
            }
            return null;
        }

        /** Publishes, unpublishes and leaves of the others: "publish uid TYPE", "unpublish uid TYPE", "leave uid". */
        public final BlockingQueue<String> roomEvents = new LinkedBlockingQueue<>();

        public void sendBinary(String podUid, String json) {
            // The JSON is turned into a MessageData object for the binary channel.
            room.sendUserBinaryMessage(podUid, com.bytedance.datachannelpb.MessageData.fromJson(json), MessageConfig.RELIABLE_ORDERED);
        }

        @Override
        public void onUserPublishStream(String uid, com.ss.bytertc.engine.type.MediaStreamType type) {
            roomEvents.add("publish " + uid + " " + type);
        }

        @Override
        public void onUserUnpublishStream(String uid, com.ss.bytertc.engine.type.MediaStreamType type,
                com.ss.bytertc.engine.type.StreamRemoveReason reason) {
            roomEvents.add("unpublish " + uid + " " + type);
        }

        @Override
        public void onUserLeave(String uid, int reason) {
            roomEvents.add("leave " + uid);
        }

        public void close() {
            room.leaveRoom();
            // Leaving comes first, then the RTCVideo instance is destroyed.
            RTCVideo.destroyRTCVideoMulti(video);
        }

        @Override
        public void onUserJoined(UserInfo userInfo, int elapsed) {
            // Only the uid of each joining user is kept.
            joined.add(userInfo.getUid());
        }

        @Override
        public void onUserMessageReceived(String from, String message) {
            try {
                received.add(new JSONObject(message));
            } catch (Exception e) {
                // Non-JSON text fails on the RTC callback thread, not in the waiting test.
                throw new AssertionError(message, e);
            }
        }

        @Override
        public void onUserBinaryMessageReceived(String from, ByteBuffer message) {
            try {
                String json = com.bytedance.datachannelpb.MessageData.toJson(
                        com.bytedance.datachannelpb.MessageData.obtain(message));
                JSONObject m = new JSONObject(json);
                // Binary messages are marked so that a test can tell them from text ones in the
                // same queue.
                m.put("binary", true);
                received.add(m);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next string of the queue that starts with prefix, within the time; null when none came. */
    public static String await(BlockingQueue<String> queue, String prefix, long ms) throws InterruptedException {
        // Same loop as Handle.await, for any string queue such as roomEvents or joined.
        long end = System.currentTimeMillis() + ms;
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
            String e = queue.poll(left, TimeUnit.MILLISECONDS);
            if (e != null && e.startsWith(prefix)) {
                return e;
            }
        }
        return null;
    }

    /** What follows prefix in the last message logged under tag (Robolectric's ShadowLog); null when none. */
    public static String logged(String tag, String prefix) {
        String found = null;
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                // Later matches overwrite earlier ones; for example, prefix fps= and message
                // fps=30 yield 30.
                found = item.msg.substring(prefix.length());
            }
        }
        return found;
    }

    /** Whether the monitor reported this event (ReportManager's log line). */
    public static boolean reported(String event) {
        // Matches a log line starting with report that contains "event":"<event>" as written in
        // JSON, with no spaces around the colon.
        return org.robolectric.shadows.ShadowLog.getLogsForTag("ByteStreamingSDK").stream()
                .anyMatch(item -> item.msg.startsWith("report ") && item.msg.contains("\"event\":\"" + event + "\""));
    }
}
