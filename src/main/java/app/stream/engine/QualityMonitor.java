/*
 * Counts per-player stream quality and logs it. Frame and input callbacks add to every player
 * registered at that moment, so counts cover only the time between addUser and removeUser. Every
 * method holds the instance lock, and the timer task takes the same lock, so a summary never reads
 * an array mid-update. Periodic summaries run only between start and stop.
 */
package app.stream.engine;

import android.util.Log;

import app.stream.util.EventType;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Per player: frames sent and lost and input events with their total latency, counted while the
 * player is in the room. Between start and stop a summary is logged every 10 seconds, and a
 * player's counts are logged when it leaves.
 */
public class QualityMonitor {
    private static final String TAG = "ByteStreamingSDK";
    private static final long SUMMARY_MS = 10 * 1000;

    // sent, lost, inputs, input latency ms
    private final Map<String, long[]> counts = new HashMap<>();
    /**
     * start sets this and stop clears it. It is a daemon timer, so it does not keep the process
     * alive.
     */
    private Timer timer;

    public synchronized void addUser(String userId) {
        // This replaces any existing counts, so a player who rejoins starts again from zero.
        counts.put(userId, new long[4]);
    }

    public synchronized void removeUser(String userId) {
        // Removing a player who is not present logs nothing.
        long[] c = counts.remove(userId);
        if (c != null) {
            log(userId, c);
        }
    }

    /**
     * pts is not used. Each call counts one frame for every player.
     */
    public synchronized void onFrameSent(long pts) {
        for (long[] c : counts.values()) {
            c[0]++;
        }
    }

    public synchronized void onFramesLost(int frames) {
        for (long[] c : counts.values()) {
            c[1] += frames;
        }
    }

    public synchronized void onInputEvent(EventType type, long latencyMs) {
        for (long[] c : counts.values()) {
            c[2]++;
            // The latency sum is divided by inputs when logged. For example, 3 inputs totalling 90
            // ms log avgInputLatencyMs 30.
            c[3] += latencyMs;
        }
    }

    public synchronized void start() {
        timer = new Timer("QualityMonitor", true);
        // The first summary comes 10 s after start, then one every 10 s.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (QualityMonitor.this) {
                    for (Map.Entry<String, long[]> e : counts.entrySet()) {
                        log(e.getKey(), e.getValue());
                    }
                }
            }
        }, SUMMARY_MS, SUMMARY_MS);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private static void log(String userId, long[] c) {
        // The average uses integer division, and zero inputs log 0 so nothing is divided by zero.
        Log.i(TAG, "quality user:" + userId + " sent:" + c[0] + " lost:" + c[1] + " inputs:" + c[2]
                + " avgInputLatencyMs:" + (c[2] == 0 ? 0 : c[3] / c[2]));
    }
}
