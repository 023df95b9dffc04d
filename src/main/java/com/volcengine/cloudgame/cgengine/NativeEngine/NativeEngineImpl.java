/*
 * Implements the streaming-engine interface by forwarding each call to the static bindings in
 * NativeFunctions, mostly with only a log line added. init must run first. It stores the event
 * handler weakly, keeps the streaming config that sendMessage later reads, and sets QP bounds. It
 * also builds a comma-joined JSON fragment of RTC parameters from the kv map and system
 * properties, then passes that fragment and the mEngineEventHandler created in the constructor to
 * NativeFunctions.init. callFun forwards only one named function, and sendMessage chooses between
 * text and protobuf-binary paths from the business config.
 */
package com.volcengine.cloudgame.cgengine.NativeEngine;

import android.content.Context;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.bytedance.datachannelpb.MessageData;
import com.volcengine.cloudgame.audiocapture.GameAudioFrame;
import com.volcengine.cloudgame.cgengine.EncodeConfigure;
import com.volcengine.cloudgame.cgengine.HWDeviceContext;
import com.volcengine.cloudgame.cgengine.IStreamNodeEventHandler;
import com.volcengine.cloudgame.cgengine.IStreamingEngine;
import com.volcengine.cloudgame.cgengine.Logger;
import com.volcengine.cloudgame.cgengine.StreamingConfig;
import com.volcengine.cloudgame.videocapture.GameVideoFrame;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeEngineImpl implements IStreamingEngine {
    private static final String TAG = "NativeEngineImpl";
    /**
     * Held weakly so the engine does not keep the caller's handler alive; get() returns null once
     * the handler has been collected.
     */
    private WeakReference<IStreamNodeEventHandler> mStreamingEngineEventHandler;
    private StreamingConfig mStreamingConfig;

    public IStreamNodeEventHandler getNativeEngineHandler() {
        return mStreamingEngineEventHandler.get();
    }

    /**
     * Created once per engine with a back-reference to it and passed to native init as the event
     * callback target.
     */
    private NativeEngineEventHandler mEngineEventHandler;

    public NativeEngineImpl() {
        mEngineEventHandler = new NativeEngineEventHandler(this);
    }

    @Override
    public int init(Context context, String appId, HWDeviceContext deviceContext,
                    IStreamNodeEventHandler uniNodeEventHandler, Object eglContext, Map<String, Object> kv,
                    StreamingConfig streamingConfig) {
        Logger.d(TAG, "init");
        mStreamingEngineEventHandler = new WeakReference<>(uniNodeEventHandler);
        mStreamingConfig = streamingConfig;
        int minQP = 18;
        int maxQP = 36;
        String expectedIdc = null;
        String businessId = "";
        String rtcAbConfig = "";
        String deviceId = "";
        if (kv != null && kv.size() > 0) {
            if (kv.containsKey("min_qp")) {
                // The cast unboxes the map value, so a value that is not an Integer throws
                // ClassCastException.
                minQP = (int) kv.get("min_qp");
            }
            if (kv.containsKey("max_qp")) {
                maxQP = (int) kv.get("max_qp");
            }
            // An invalid pair resets both bounds, e.g. min 20 with max 60 becomes 18 and 36; this
            // check runs only when kv is non-empty.
            if (minQP <= 0 || minQP > maxQP || maxQP > 55) {
                minQP = 18;
                maxQP = 36;
            }
            if (kv.containsKey("expected_idc")) {
                expectedIdc = (String) kv.get("expected_idc");
            }
            if (kv.containsKey("business_id")) {
                businessId = (String) kv.get("business_id");
            }
            if (kv.containsKey("device_id")) {
                deviceId = (String) kv.get("device_id");
            }

            if (kv.containsKey("rtcab_config")) {
                rtcAbConfig = (String) kv.get("rtcab_config");
            }
        }
        Logger.i(TAG, "rtcAbConfig " + rtcAbConfig);
        String codecName = "auto";
        int miniQpTest = SystemProperties.getInt("persist.sys.miniqp", 0);
        int maxQpTest = SystemProperties.getInt("persist.sys.maxqp", 0);
        // Properties override the bounds when both are positive and max is at least min, e.g. 10
        // and 60 are used as-is because the 55 limit is not applied here.
        if(miniQpTest > 0 && maxQpTest > 0 && maxQpTest >= miniQpTest) {
            minQP = miniQpTest;
            maxQP = maxQpTest;
            Logger.i(TAG, "rtc create force qp "+miniQpTest+ "-"+maxQpTest);
        }

        // The builder holds key-value pairs with no outer braces, e.g.
        // "rtc.persistent_cache_config":{...},"rtc.expected_idc":"x".
        StringBuilder rtcParams = new StringBuilder();
        rtcParams.append("\"rtc.persistent_cache_config\":{\"enable_file_cache\":true}");
        // A kv value takes precedence; the system property is only the fallback.
        if(TextUtils.isEmpty(expectedIdc)) {
            expectedIdc = SystemProperties.get("persist.sys.expected_idc", "");
        }
        if (!TextUtils.isEmpty(expectedIdc)) {
            rtcParams.append(",").append(String.format("\"rtc.expected_idc\":\"%s\"", expectedIdc));
            Logger.i(TAG, "expected_idc >>> " + expectedIdc);
        }
        // The codec comes only from the system property, and an empty value becomes "auto".
        codecName = SystemProperties.get("persist.sys.codec_name", "");
        if(TextUtils.isEmpty(codecName)) {
            codecName = "auto";
        }
        if (!TextUtils.isEmpty(codecName)) {
            // Only these three names add an encoder entry; any other property value leaves the
            // encoder parameter out entirely.
            if ("bytevc1".equals(codecName) || "h264".equals(codecName) || "auto".equals(codecName)) {
                String param = String.format("\"rtc.video_encoder\":{\"codec_name\":\"%s\",\"codec_mode\":\"hardware\"}", codecName);
                rtcParams.append(",").append(param);
                Logger.i(TAG, "video_encoder >>> " + param);
            }
        }
        if (!TextUtils.isEmpty(rtcAbConfig)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(rtcAbConfig);
                if(jsonObject.has("rtc.ab_label") && !jsonObject.isNull("rtc.ab_label")) {
                    JSONObject lab = (JSONObject) jsonObject.get("rtc.ab_label");
                    // The label object is serialized and JSON-escaped so it is embedded as a
                    // string, e.g. {"a":1} becomes "rtc.ab_label":"{\"a\":1}".
                    String param = String.format("\"rtc.ab_label\":\"%s\"", StringEscapeUtils.escapeJson(lab.toString()));
                    rtcParams.append(",").append(param);
                    Logger.i(TAG, "ab_label :  >>> " + param+ " lab:" + lab.toString());
                } else {
                    Logger.i(TAG, "ab_label rtcAbConfig error:  >>> " + rtcAbConfig);
                }
            } catch (JSONException e) {
                Logger.i(TAG, "ab_label JSONException:  >>> " + e.toString());
                e.printStackTrace();
            }
        }

        String rtcParamsStr = rtcParams.toString();
        String finalDeviceId = deviceId;
        if(TextUtils.isEmpty(deviceId)) {
            // With no device id supplied, it defaults to "game-" plus the pod id, e.g. pod "p1"
            // gives "game-p1".
            finalDeviceId = "game-" + streamingConfig.mPodId;
        }

        // The native context comes from deviceContext.cuCtx; this method returns 0 whatever the
        // native init does.
        NativeFunctions.init(context, deviceContext.cuCtx, appId, finalDeviceId, mEngineEventHandler, rtcParamsStr);
        if (!TextUtils.isEmpty(businessId)) {
            Logger.i(TAG, "create: call setBusinessId = " + businessId);
            // The business id is set only when non-empty, and only after the native init call.
            NativeFunctions.setBusinessId(businessId);
        }
        return 0;
    }

    @Override
    public int unint() {
        Logger.d(TAG, "unint");
        return NativeFunctions.unint();
    }

    @Override
    public int joinRoom(String roomId, String token, String uid, boolean auto_pub, boolean auto_sub) {
        Logger.d(TAG, "joinRoom");
        // auto_sub is not forwarded; only the publish flag reaches native code.
        return NativeFunctions.joinRoom(roomId, token, uid, auto_pub);
    }

    @Override
    public int leaveRoom() {
        Logger.d(TAG, "leaveRoom");
        return NativeFunctions.leaveRoom();
    }

    @Override
    public boolean pushVideoFrame(GameVideoFrame videoFrame) {
        return NativeFunctions.pushVideoFrame(videoFrame);
    }

    @Override
    public boolean pushAudioFrame(GameAudioFrame audioFrame) {
        return NativeFunctions.pushAudioFrame(audioFrame);
    }

    @Override
    public long sendMessage(String uid, String message, long id) {
        // In protobuf mode the JSON text is converted to binary and sent without the id. If
        // conversion yields null, the message is dropped and 0 is returned; otherwise text is sent
        // with its id.
        if (mStreamingConfig.getBizConfig().mIsSupportPb) {
            byte[] payload = MessageData.fromJson(message);
            if (payload != null) {
                return NativeFunctions.sendBinaryMessage(uid, payload);
            } else {
                Logger.e(TAG, "fromJson failed.");
            }
        } else {
            return NativeFunctions.sendMessage(uid, message, id);
        }
        return 0;
    }

    @Override
    public int muteLocalVideoStream(boolean mute) {
        Logger.d(TAG, "muteLocalVideoStream " + mute);
        return NativeFunctions.muteLocalVideoStream(mute);
    }

    @Override
    public int muteLocalAudioStream(boolean mute) {
        Logger.d(TAG, "muteLocalAudioStream " + mute);
        return NativeFunctions.muteLocalAudioStream(mute);
    }

    @Override
    public int muteRemoteVideoStream(boolean mute) {
        Logger.d(TAG, "muteRemoteVideoStream " + mute);
        return NativeFunctions.muteRemoteVideoStream(mute);
    }

    @Override
    public int muteRemoteAudioStream(boolean mute) {
        Logger.d(TAG, "muteRemoteAudioStream " + mute);
        return NativeFunctions.muteRemoteAudioStream(mute);
    }

    @Override
    public int setVideoEncodeConfigure(EncodeConfigure configure) {
        Logger.d(TAG, "setVideoEncodeConfigure " + configure);
        // Only the stream descriptions from the configure object reach native code.
        return NativeFunctions.setVideoEncodeConfigure(configure.videoStreamDescriptions);
    }

    @Override
    public int renewToken(String token) {
        Logger.d(TAG, "renewToken");
        return NativeFunctions.renewToken(token);
    }

    @Override
    public void setMinRenderFps(int fps) {
        Logger.d(TAG, "setMinRenderFps " + fps);
        NativeFunctions.setMinRenderFps(fps);
    }

    @Override
    public void changeRotation(int rotation) {
        Logger.d(TAG, "changeRotation " + rotation);
        NativeFunctions.changeRotation(rotation);
    }

    @Override
    public void publish(boolean publish) {
        Logger.d(TAG, "publish " + publish);
        NativeFunctions.publish(publish);
    }

    @Override
    public void setRTCAudioEventListener(RTCAudioEventListener listener) {
        Logger.d(TAG, "setRTCAudioEventListener");
        NativeFunctions.setRTCAudioEventListener(listener);
    }

    @Override
    public void setRTCVideoEventListener(RTCVideoEventListener listener) {
    }

    @Override
    public void enableAutoSubscribe(boolean enable) {
        Logger.d(TAG, "enableAutoSubscribe " +  enable);
        NativeFunctions.enableAutoSubscribe(enable);
    }

    @Override
    public long callFun(String function, Object[] args) {
        long ret = -1;
        // Only "remoteCameraMicCtl" is forwarded; any other name returns -1 without a native call.
        switch (function) {
            case "remoteCameraMicCtl":
                ret = NativeFunctions.callFun(function, args);
                break;

        }
        return ret;
    }

    @Override
    public long sendBinaryMessage(String uid, byte[] buf) {
        // Sends the bytes directly, skipping the JSON-to-protobuf conversion that sendMessage
        // performs.
        return NativeFunctions.sendBinaryMessage(uid, buf);
    }
}
