/*
 * Lets a thread hand a task to a Handler and wait for it. run executes the task and then signals
 * under the instance's monitor. postAndWait posts the instance and waits on the same monitor for
 * that signal or a deadline. An instance serves one wait, since mDone is never reset.
 */
package com.volcengine.cloudgame.videocapture;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs a task on a handler's thread and blocks the caller until it has run.
 */
public class BlockingRunnable implements Runnable {
    private final Runnable mTask;
    private boolean mDone;

    public BlockingRunnable(Runnable task) {
        mTask = task;
    }

    @Override
    public void run() {
        try {
            mTask.run();
        } finally {
            // Signalling in finally releases the waiter even when the task throws; the exception
            // still propagates on the handler's thread.
            synchronized (this) {
                mDone = true;
                notifyAll();
            }
        }
    }

    /**
     * @param timeout milliseconds to wait, 0 to wait until the task has run
     * @return false when the handler's looper has quit or the timeout passed first
     */
    public boolean postAndWait(Handler handler, long timeout) {
        // Waiting on the handler's own thread would never return, so the task runs right here.
        if (Looper.myLooper() == handler.getLooper()) {
            run();
            return true;
        }
        if (!handler.post(this)) {
            return false;
        }
        long deadline = SystemClock.uptimeMillis() + timeout;
        synchronized (this) {
            while (!mDone) {
                long delay = deadline - SystemClock.uptimeMillis();
                // With timeout 0 the deadline is ignored and wait(0) waits until notified. A false
                // return leaves the task queued, so it may still run later.
                if (timeout > 0 && delay <= 0) {
                    return false;
                }
                try {
                    wait(timeout > 0 ? delay : 0);
                } catch (InterruptedException ignored) {
                }
            }
        }
        return true;
    }
}
