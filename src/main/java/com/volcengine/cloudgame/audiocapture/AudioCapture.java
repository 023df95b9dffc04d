/*
 * Captures system playback audio for streaming. start builds an AudioRecord on the remote submix
 * and spawns a thread. The thread fills 10 ms buffers and passes each full one to the current
 * listener with a timestamp. stop clears the running flag, stops the recorder, joins the thread
 * and releases the recorder. start and stop share the instance lock. The flag and the listener are
 * volatile because the read thread polls them.
 */
package com.volcengine.cloudgame.audiocapture;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.volcengine.cloudgame.cgengine.Logger;

/**
 * Records the device's playback mix (the remote submix, which a system app of a cloud phone may
 * read) as 16-bit PCM and hands it to the listener in 10 ms frames, on a thread of its own.
 */
public class AudioCapture {
    private static final String TAG = "AudioCapture";

    public interface Listener {
        /**
         * pts is in microseconds (SystemClock.elapsedRealtimeNanos / 1000) at the end of the read.
         */
        boolean onAudioFrame(GameAudioFrame frame, long pts);
    }

    private final int mSampleRate;
    private final int mChannels;
    /**
     * Volatile, so a setListener call on another thread takes effect at the next frame.
     */
    private volatile Listener mListener;
    private AudioRecord mRecord;
    private Thread mThread;
    /**
     * Written under the lock and read by the capture thread on each loop.
     */
    private volatile boolean mRunning = false;

    public AudioCapture(Context context, int sampleRate, int channels) {
        mSampleRate = sampleRate;
        mChannels = channels;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public synchronized void start() {
        if (mRunning) {
            // A second start while running does nothing.
            return;
        }
        // Any channel count other than 1 selects stereo.
        int channelMask = mChannels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        // Samples for 10 ms: 48000 Hz gives 480 samples per channel.
        final int samples = mSampleRate / 100;
        // Each 16-bit sample takes 2 bytes, so 480 stereo samples make 1920 bytes.
        final int frameBytes = samples * mChannels * 2;
        int minSize = AudioRecord.getMinBufferSize(mSampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        try {
            // The buffer holds at least four frames, which gives the read loop room to fall behind
            // briefly.
            mRecord = new AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, mSampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, frameBytes * 4));
            // A bad configuration can yield an uninitialized recorder without throwing, so the
            // state is checked explicitly.
            if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            mRecord.startRecording();
        } catch (Exception e) {
            Logger.e(TAG, "start failed " + e);
            // On failure the recorder is released and mRunning stays false. start can then be
            // retried, and stop does nothing.
            if (mRecord != null) {
                mRecord.release();
                mRecord = null;
            }
            return;
        }
        mRunning = true;
        // Kept in a local so the thread keeps using this recorder even after stop nulls the field.
        final AudioRecord record = mRecord;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mRunning) {
                    // A fresh buffer for each frame, because it is handed to the listener, which
                    // may keep it.
                    byte[] buffer = new byte[frameBytes];
                    int read = 0;
                    // read can return fewer bytes than asked, so the loop continues until it has a
                    // full frame or is stopped.
                    while (mRunning && read < frameBytes) {
                        int n = record.read(buffer, read, frameBytes - read);
                        // A negative code ends the thread while mRunning stays true, so a later
                        // stop still joins and releases.
                        if (n < 0) {
                            Logger.e(TAG, "read error " + n);
                            return;
                        }
                        read += n;
                    }
                    Listener listener = mListener;
                    // A partial frame left when stop interrupts the read is dropped.
                    if (read == frameBytes && listener != null) {
                        listener.onAudioFrame(new GameAudioFrame(buffer, samples, mSampleRate, mChannels),
                                SystemClock.elapsedRealtimeNanos() / 1000);
                    }
                }
            }
        }, "AudioCapture");
        mThread.start();
        Logger.i(TAG, "start " + mSampleRate + "Hz channels " + mChannels);
    }

    /**
     * Stops the recording, waits for the read thread and releases the recorder; start may follow.
     */
    public synchronized void stop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        // Stopping the recorder lets a pending read return, so the join below can finish.
        mRecord.stop();
        try {
            mThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The recorder is still released afterwards.
            Thread.currentThread().interrupt();
        }
        mRecord.release();
        mRecord = null;
        mThread = null;
        Logger.i(TAG, "stop");
    }

    public void release() {
        stop();
        // Cleared only after stop has joined the thread, so no frame reaches the old listener
        // afterwards.
        mListener = null;
    }
}
