/*
 * Wraps one shared RTCVideo engine and at most one RTCRoom behind a process-wide singleton for
 * pushing external audio and video into a room and exchanging messages. The order of calls
 * matters: setPodId before create, because create reads the pod id once for the device id;
 * joinRoom before any room method, since most of them dereference the room without a null check;
 * and setClarityIndex before setVideoResolutions, which picks the encoder description and records
 * the target bitrate and frame rate. destroy releases the engine and resets the static encoder
 * state so a later create starts fresh.
 */
package com.volcengine.cloudgame.cgengine;

import android.content.Context;
import android.opengl.EGLContext;

import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.RTCRoomConfig;
import com.ss.bytertc.engine.RTCVideo;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.VideoEncoderConfig;
import com.ss.bytertc.engine.VideoStreamDescription;
import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioFormat;
import com.ss.bytertc.engine.data.AudioSampleRate;
import com.ss.bytertc.engine.data.AudioSourceType;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.VideoSourceType;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.ClientRole;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.MessageConfig;
import com.ss.bytertc.engine.type.PauseResumeControlMediaType;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.ss.bytertc.engine.video.VideoFrame;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WrapperRTCEngine {
	private final static String TAG = "ByteStreamingSDK";
	/**
	 * Supplies both the engine callbacks in create and, through getRoomEventHandler, the room
	 * callbacks each time joinRoom builds a room.
	 */
	private RtcEngineEventHandler mRtcEventHandler;
	/**
	 * Shared by every caller; create and destroy are its only writers.
	 */
	private static WrapperRTCEngine mInstance = null;
	private RTCRoom mRtcRoom;
	private RTCVideo mRtcVideo;

	/**
	 * Cleared to 0 by destroy together with the QP range.
	 */
	public static int mIntervalIFrame = 0;
	// QP range of the encoder (rtc.video_encode_config) and the pod behind the device id "game-" + pod id
	public static int mMinQp = 18;
	public static int mMaxQp = 36;
	/**
	 * Static, so it survives destroy and must be set before create to affect the device id.
	 */
	private static String mPodId = "";
	/**
	 * Starts at 1, so setVideoResolutions uses the first description unless told otherwise.
	 */
	private int mClarityIndex = 1;
	/**
	 * Both targets stay 0 until setVideoResolutions succeeds in selecting a description.
	 */
	private int mTargetKBitrate = 0;
	private int mTargetFrameRate = 0;

	// 私有constructor防止他人创建
	private WrapperRTCEngine() {
	}

	/**
	 * create引擎
	 * 
	 * @param context:
	 *            Android上下文
	 * @param appId
	 *            : 应用程序ID。由RTC控制台分配给开发者。
	 * @return 引擎实例，参数无效或创建失败时为null
	 */
	public synchronized static WrapperRTCEngine create(final Context context, final String appId,
			RtcEngineEventHandler handler, EGLContext eglContext, JSONObject jsonParameter) {
		// appId and eglContext are not checked here; a bad appId shows up as a null RTCVideo
		// below.
		if (context == null || handler == null) {
			Logger.e(TAG, "context:" + context + " handler:" + handler);
			return null;
		}
		// With an instance already in place every argument is ignored and the existing wrapper is
		// returned, so a different handler or appId needs destroy first.
		if (mInstance == null) {
			mInstance = new WrapperRTCEngine();
			mInstance.mRtcEventHandler = handler;
			Logger.i(TAG, "create rtc engine parameters:" + jsonParameter);
			mInstance.mRtcVideo = RTCVideo.createRTCVideoMulti(context, appId, handler, eglContext, jsonParameter);
			if (mInstance.mRtcVideo == null) {
				Logger.e(TAG, "create rtc engine faile !! appid:" + appId);
				// Clearing the singleton lets a later create try again instead of returning a
				// wrapper without an engine.
				mInstance = null;
				return null;
			}
			// Reads the pod id as it is at this moment; with a pod id of "abc" the device id
			// becomes "game-abc".
			RTCVideo.setDeviceId("game-" + mPodId);
			Logger.i(TAG, "rtcversion " + RTCVideo.getSDKVersion() + " handler " + handler + " eglContext " + eglContext);
		}
		return mInstance;
	}

	public void changeRotation(int angle){
	}

	public static void setPodId(String podId) {
		mPodId = podId;
	}

	/**
	 * As ByteRTCEngineImpl.init: a range with min_qp not positive, above max_qp, or max_qp above
	 * 55 gives 18 to 36.
	 */
	public static void setQpRange(int minQp, int maxQp) {
		// Worked cases: (20, 40) is kept; (0, 30), (30, 20) and (20, 60) each fall back to 18 and
		// 36.
		boolean valid = minQp > 0 && minQp <= maxQp && maxQp <= 55;
		mMinQp = valid ? minQp : 18;
		mMaxQp = valid ? maxQp : 36;
	}

	/**
	 * 1-based index of the description that setVideoResolutions applies; past the end it applies
	 * the last one.
	 */
	public void setClarityIndex(int index) {
		mClarityIndex = index;
	}

	public int getTargetKBitrate() {
		return mTargetKBitrate;
	}

	public int getTargetFrameRate() {
		return mTargetFrameRate;
	}
	
	/**
	 * 注入外部视频帧 注意这里buffer建议direct buffer，减少jni数据拷贝
	 * 
	 */
	public boolean pushExternalVideoFrame(VideoFrame videoFrame) {
		// Maps the RTC return code to true only for 0; any other code gives false.
		int ret = mRtcVideo.pushExternalVideoFrame(videoFrame);
		return 0 == ret ? true : false;
	}

	/**
	 * destory引擎
	 */
	public static void destroy() {
		Logger.i(TAG, "WrapperRTCEngine::destroy");
		// Requires a prior successful create; with no instance, mInstance.mRtcVideo throws a
		// NullPointerException.
		RTCVideo.destroyRTCVideoMulti(mInstance.mRtcVideo);
		mInstance.mRtcVideo = null;
		mInstance = null;
		mIntervalIFrame = 0;
		// Puts the QP range back to its starting values of 18 to 36.
		setQpRange(18, 36);
	}

	public boolean pushExternalVideoFrame(VideoFrame videoFrame, boolean overideFlag) {
		int ret = mRtcVideo.pushExternalVideoFrame(videoFrame);
		return 0 == ret ? true : false;
	}

	public long sendMessage(String uid, String value) {
		// Goes through the current room, so joinRoom must have run first; the returned long is the
		// RTC result passed through unchanged.
		return mRtcRoom.sendUserMessage(uid, value, MessageConfig.RELIABLE_ORDERED);
	}

	public long sendBinaryMessage(String uid, byte[] value) {
		return mRtcRoom.sendUserBinaryMessage(uid, value, MessageConfig.RELIABLE_ORDERED);
	}

	/**
	 * Returns 0 whatever the pause or resume call does.
	 */
	public int muteAllRemoteVideoStreams(boolean mute) {
		Logger.i(TAG, "WrapperRTCEngine::muteAllRemoteVideoStreams " + mute);
		if (mute) {
			mRtcRoom.pauseAllSubscribedStream(PauseResumeControlMediaType.VIDEO);
		} else {
			mRtcRoom.resumeAllSubscribedStream(PauseResumeControlMediaType.VIDEO);
		}
		return 0;
	}

	public void muteAllRemoteAudioStreams(boolean mute) {
		Logger.i(TAG, "WrapperRTCEngine::muteAllRemoteAudioStreams " + mute);
		if (mute) {
			mRtcRoom.pauseAllSubscribedStream(PauseResumeControlMediaType.AUDIO);
		} else {
			mRtcRoom.resumeAllSubscribedStream(PauseResumeControlMediaType.AUDIO);
		}
	}

	public void subscribeStream(String uid, MediaStreamType mediaStreamType) {
		mRtcRoom.subscribeStream(uid, mediaStreamType);
	}

	public void unSubscribeStream(String uid, MediaStreamType mediaStreamType) {
		mRtcRoom.unsubscribeStream(uid, mediaStreamType);
	}

	public boolean joinRoom(String roomid, UserInfo userInfo, String token, ChannelProfile channelProfile) {
		// userInfo must be non-null because its uid is read for the log line.
		Logger.i(TAG, "WrapperRTCEngine::joinChannel " + roomid + " userid:" + userInfo.getUid());
		// Each call destroys the previous room and creates a new one. Returns true only when
		// joinRoom returns 0.
		if (mRtcRoom != null) {
			// The old room is destroyed before the replacement is created, so only one room is
			// held at a time.
			mRtcRoom.destroy();
		}
		mRtcRoom = mRtcVideo.createRTCRoom(roomid);
		// The handler is attached before joinRoom so events raised by the join itself reach the
		// room handler.
		mRtcRoom.setRTCRoomEventHandler(mRtcEventHandler.getRoomEventHandler());
		RTCRoomConfig roomConfig = new RTCRoomConfig(channelProfile, false, false, false);
		return 0 == mRtcRoom.joinRoom(token, userInfo, roomConfig);
	}

	public int leaveRoom() {
		Logger.i(TAG, "WrapperRTCEngine::leaveChannel");
		// Leaving does not destroy the room; it stays held until the next joinRoom replaces it.
		// Without a room the result is -1.
		return (mRtcRoom != null) ? mRtcRoom.leaveRoom() : (-1);
	}

	public int renewToken(String token) {
		Logger.i(TAG, "WrapperRTCEngine::renewToken");
		return mRtcRoom.updateToken(token);
	}

	public int setClientRole(ClientRole role) {
		Logger.i(TAG, "WrapperRTCEngine::setClientRole " + role);
		// Only CLIENT_ROLE_BROADCASTER makes the user visible; every other role hides it, and 0 is
		// returned in both cases.
		mRtcRoom.setUserVisibility(role == ClientRole.CLIENT_ROLE_BROADCASTER ? true : false);
		return 0;
	}

	/**
	 * 设置外部视频采集源
	 */
	public void setExternalVideoSource() {
		Logger.i(TAG, "WrapperRTCEngine::setExternalVideoSource");
		if (mRtcVideo != null) {
			// Does nothing when the engine is gone.
			mRtcVideo.setVideoSourceType(StreamIndex.STREAM_INDEX_MAIN, VideoSourceType.VIDEO_SOURCE_TYPE_EXTERNAL);
		}
	}

	/**
	 * 设置视频编码配置，使用 setClarityIndex 选中的那一路流的描述（默认第一路）
	 */
	public int setVideoResolutions(EncodeConfigure encodeConfigure) {
		List<VideoStreamDescription> list = new ArrayList<VideoStreamDescription>();
		// Every description is converted, but only the one at the clarity index reaches the
		// encoder config. An empty list throws at list.get.
		for (int i = 0; i < encodeConfigure.videoStreamDescriptions.size(); i++) {
			EncodeConfigure.VideoStreamDescription tempVideo = encodeConfigure.videoStreamDescriptions.get(i);
			list.add(new VideoStreamDescription(tempVideo.width, tempVideo.height, tempVideo.frameRate,
					tempVideo.maxKbps, tempVideo.minKbps));
		}
		// With three descriptions, an index of 2 gives get(1), an index of 5 is capped at 3 and
		// gives get(2), and 0 or a negative index is raised to 1 and gives get(0).
		VideoStreamDescription desc = list.get(Math.max(1, Math.min(mClarityIndex, list.size())) - 1);
		VideoEncoderConfig encoderConfig = new VideoEncoderConfig(desc.videoSize.first, desc.videoSize.second,
				desc.frameRate, desc.maxKbps, desc.minKbps);
		// These values are what getTargetKBitrate and getTargetFrameRate report afterwards, even
		// if setVideoEncoderConfig returns an error.
		mTargetKBitrate = desc.maxKbps;
		mTargetFrameRate = desc.frameRate;
		Logger.i(TAG, "setVideoEncoderConfig:" + encoderConfig);
		return mRtcVideo.setVideoEncoderConfig(encoderConfig);
	}

	/**
	 * 推外部声音帧
	 */
	public int pushExternalAudioFrame(AudioFrame audioFrame) {
		// Builds a new frame around the same buffer, converting the sample rate and channel to RTC
		// types through their numeric ids.
		AudioFrame source = new AudioFrame(audioFrame.buffer,
				audioFrame.samples, AudioSampleRate.fromId(audioFrame.sampleRate.value()),
				AudioChannel.fromId(audioFrame.channel.value()));
		return mRtcVideo.pushExternalAudioFrame(source);

	}

	public boolean EnableExternalAudioDevice(AudioFormat recordingFormat, AudioFormat playbackFormat) {
		// Returns true regardless of what setAudioSourceType reports.
		mRtcVideo.setAudioSourceType(AudioSourceType.AUDIO_SOURCE_TYPE_EXTERNAL);
		return true;
	}

	/**
	 * 开启或停止本地音频流的发布
	 */
	public void muteLocalAudioStream(boolean mute) {
		Logger.i(TAG, "WrapperRTCEngine::muteLocalAudioStream " + mute + " room: " + mRtcRoom);
		if (mRtcRoom != null) {
			if (mute) {
				// With no room joined, both branches are skipped and nothing is published or
				// unpublished.
				mRtcRoom.unpublishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO);
			} else {
				mRtcRoom.publishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO);
			}
		}

	}

	/**
	 * 开启或停止本地视频流的发布
	 */
	public void muteLocalVideoStream(boolean mute) {
		Logger.i(TAG, "WrapperRTCEngine::muteLocalVideoStream " + mute + " room: " + mRtcRoom);
		if (mRtcRoom != null) {
			if (mute) {
				// Muting unpublishes the video track only; audio publishing is left as it is.
				mRtcRoom.unpublishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_VIDEO);
			} else {
				mRtcRoom.publishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_VIDEO);
			}
		}

	}

	/**
	 * 拉声音帧
	 */
	public int pullExternalAudioFrame(AudioFrame audioFrame) {
		if (mRtcVideo != null) {
			// -1 signals that no engine exists, for example after destroy.
			return mRtcVideo.pullExternalAudioFrame(audioFrame);
		}
		return -1;
	}

	public int setBusinessId(String bid) {
		if (mRtcVideo != null) {
			// Same rule as pullExternalAudioFrame: -1 when there is no engine, otherwise the RTC
			// result.
			return mRtcVideo.setBusinessId(bid);
		}
		return -1;
	}

	public void pushlishStream() {
		// Publishes audio and video together, and does nothing before joinRoom.
		if (mRtcRoom != null)
			mRtcRoom.publishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_BOTH);
	}

}
