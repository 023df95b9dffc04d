/*
 * Holds video frames waiting for the hardware decoder in a bounded FIFO deque, and returns each
 * frame to the shared FrameInfoManager one step late. recycle polls the next pending frame as the
 * current one, and only then hands back the frame that was current before. clear and release
 * detach the buffers from every frame held here, and release also drops the deque and manager
 * references.
 */
package com.android.streamingengine.Bytedance;

import com.android.cloudgame.utils.log.ALogUtil;
import com.volcengine.cloudgame.videocapture.FrameInfoManager;
import com.volcengine.cloudgame.videocapture.FrameInfoManager.FrameInfo;

import java.util.concurrent.LinkedBlockingDeque;

public class PushPendingMgr implements GameVideoFrameRecycle {

     private final static String TAG = "PushPendingMgr";

    //当前准备送硬解的缓存
    private LinkedBlockingDeque<FrameInfo> mPendingQue = null;
    //上一次送给硬解的视频缓存
    private FrameInfo mLastVideoFrame = null;

    //回收帧队列，最终持有的回收队列
    private FrameInfoManager recycleFrameQue = null;

    /**
     * 此处的maxPendingFrames为进入PendingMgr时的排队的最大帧数
     * @param queue
     * @param maxPendingFrames
     */
    public PushPendingMgr(FrameInfoManager queue, int maxPendingFrames){
        recycleFrameQue = queue;
        // Capacity is maxPendingFrames; LinkedBlockingDeque throws IllegalArgumentException for a value
        // below 1.
        mPendingQue = new LinkedBlockingDeque<>(maxPendingFrames);
        ALogUtil.i(TAG, "PendingQue Created");
    }

    public void add(FrameInfo frame)
    {
        // offer does not block: when the deque already holds maxPendingFrames, it returns false
        // and this frame is not queued.
        mPendingQue.offer(frame);
    }

    public int size(){
        return mPendingQue.size();
    }

    public FrameInfo getLastVideoFrame(){
        return mLastVideoFrame;
    }

    @Override
    public void recycle() {
        if (mPendingQue.size() == 0){
            return;
        }
        // The frame just polled becomes the one in use, so the previous one can go back to the
        // manager, unless it is the same object or releaseFrameInfo already nulled its buffer.
        FrameInfo nowFrame = mPendingQue.poll();
        if (mLastVideoFrame != null && mLastVideoFrame.buffer != null &&
                mLastVideoFrame != nowFrame) {
            recycleFrameQue.recycle(mLastVideoFrame);
        }
        mLastVideoFrame = nowFrame;
    }

    public void release() {
        if (mPendingQue != null) {
            for (FrameInfo iter : mPendingQue) {
                releaseFrameInfo(iter);
            }
            mPendingQue.clear();
            mPendingQue = null;
        }
        releaseFrameInfo(mLastVideoFrame);
        mLastVideoFrame = null;
        recycleFrameQue = null;
        ALogUtil.i(TAG, "PushPendingMgr released");

    }

    public void clear() {
        if (mPendingQue != null) {
            for (FrameInfo iter : mPendingQue) {
                releaseFrameInfo(iter);
            }
            mPendingQue.clear();
        }
        releaseFrameInfo(mLastVideoFrame);
        mLastVideoFrame = null;
        ALogUtil.i(TAG, "PushPendingMgr clear");
    }

    /**
     * Nulling both buffers also keeps recycle from passing this frame to the manager later,
     * because recycle checks buffer first.
     */
    private void releaseFrameInfo(final FrameInfo frameInfo){
        if(frameInfo != null){
            frameInfo.buffer = null;
            frameInfo.extentBuffer = null;
        }
    }
}
