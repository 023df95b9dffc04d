/*
 * Chooses and creates frame capturer implementations by integer type code, using static settings
 * shared by every caller. selectCaptureType resolves the type from system properties, the board
 * generation and the extra capture type. getFrameCapture maps that code to a built-in capturer or
 * to a factory registered through setFrameCapture. releaseFrameCapture only reaches registered
 * factories. The static fields are set through plain setters and read at creation time, so their
 * values must be set before getFrameCapture is called.
 */
package com.android.streamingengine.StreamManager;

import android.os.SystemProperties;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.Bytedance.BytedanceFrameCapture;
import com.android.streamingengine.Bytedance.FrameCaptureNative;
import com.android.streamingengine.Bytedance.StreamingSDKCapture;
import com.android.streamingengine.Bytedance.StreamingSDKTextureCapture;
import com.android.streamingengine.Bytedance.SurfaceTexture2DCapture;
import com.android.streamingengine.Bytedance.SurfaceTextureCapture;
import com.android.streamingengine.Bytedance.SurfaceTextureEncoder;
import com.android.streamingengine.Bytedance.SurfaceTextureToYUVCapture;

import java.util.HashMap;
import java.util.Map;

public class FrameCaptureFactory {
    private static final String TAG = "FrameCaptureFactory";
    public static final int TYPE_BYTEDANCE_IMAGE = 1;
    public static final int TYPE_BYTEDANCE_TEXTURE = 2;
    public static final int TYPE_SURFACE_TEXTURE = 3;
    public static final int TYPE_SURFACE_TEXTURE_TO_YUV = 4;
    public static final int TYPE_BYTEDANCE_IMAGE_RGBA = 5;
    public static final int TYPE_NVHWCCLIENT_RGBA = 6;
    public static final int TYPE_SURFACE_TEXTURE_2D = 7;
    public static final int TYPE_SURFACE_TEXTURE_ENCODER = 8;
    public static final int TYPE_GAME_SURFACE = 9;
    public static final int TYPE_STEAMING_SDK = 10;
    public static final int TYPE_STREAMING_SDK_TEXTURE = 11;

    public static final int FRAMETYPE_I420 = 0;
    public static final int FRAMETYPE_TEXTUREID = 1;
    public static final int FRAMETYPE_H264 = 2;
    private static int mFrameCapturerType = 0;
    private static int mExCaptureType = 0;
    private static boolean mIsEnableRotation = true;
    /**
     * Read only when SurfaceTextureToYUVCapture or StreamingSDKCapture is constructed, so changing
     * it later does not affect capturers already created.
     */
    private static boolean mIsZeroCopy = false;

    public static void setFrameCaptureType(int type) {
        mFrameCapturerType = type;
        ALogUtil.d(TAG, "setFrameCaptureType mFrameCapturerType = " + mFrameCapturerType);
    }

    public static int getFrameCapturerType() {
        return mFrameCapturerType;
    }

    public static void setIsZeroCopy(Boolean isZeroCopy) {
        mIsZeroCopy = isZeroCopy;
        ALogUtil.d(TAG, "setZeroCopy mIsZeroCopy = " + mIsZeroCopy);
    }

    public static Boolean getIsZeroCopy() {
        return mIsZeroCopy;
    }

    public static void setExCaptureType(int type) {
        mExCaptureType = type;
    }

    public static int getExCaptureType() {
        return mExCaptureType;
    }

    public static void enableRotation(boolean enable) {
        mIsEnableRotation = enable;
    }

    public static boolean IsEnableRotation() {
        return mIsEnableRotation;
    }
    /**
     * Some codes yield a shared instance through getInstance while others construct a new object
     * on every call. TYPE_BYTEDANCE_TEXTURE returns null, as does any other code with no
     * registered factory.
     */
    public static IFrameCapture getFrameCapture(int type, String roomId, StreamNode streamNode) {
        IFrameCapture instance = null;
        switch (type) {
            case TYPE_BYTEDANCE_IMAGE:
                instance = BytedanceFrameCapture.getInstance();
                break;
            case TYPE_SURFACE_TEXTURE:
                instance = new SurfaceTextureCapture(streamNode);
                break;
            case TYPE_SURFACE_TEXTURE_TO_YUV:
                instance = new SurfaceTextureToYUVCapture(streamNode, mIsZeroCopy);
                break;
            case TYPE_BYTEDANCE_TEXTURE:
                break;
            case TYPE_NVHWCCLIENT_RGBA:
                instance = FrameCaptureNative.getInstance();
                break;
            case TYPE_SURFACE_TEXTURE_2D:
                instance = SurfaceTexture2DCapture.getInstance();
                break;
            case TYPE_SURFACE_TEXTURE_ENCODER:
                instance = new SurfaceTextureEncoder();
                break;
            case TYPE_STEAMING_SDK:
                instance = new StreamingSDKCapture(streamNode, mIsZeroCopy);
                break;
            case TYPE_STREAMING_SDK_TEXTURE:
                instance = new StreamingSDKTextureCapture(streamNode);
                break;
            default:{
                // Codes without a built-in case, such as TYPE_GAME_SURFACE or
                // TYPE_BYTEDANCE_IMAGE_RGBA, produce a capturer only if setFrameCapture registered
                // a factory for them; the room id is passed on so the factory can allocate per
                // room.
                if (mCaptureFactoryMap.isEmpty() || !mCaptureFactoryMap.containsKey(type)) {
                    break;
                }
                IFactoryFrameCapture factory = mCaptureFactoryMap.get(type);
                if (factory != null) {
                    instance = factory.allocFrameCapture(roomId);
                }
            }
        }
        return instance;
    }
    /**
     * Keyed by capture type; registering a second factory for the same type replaces the first.
     */
    private static Map<Integer, IFactoryFrameCapture> mCaptureFactoryMap = new HashMap<>();
    
    /**
     * Only capturers from registered factories are released here; built-in types find no map entry
     * and return without any action.
     */
    public static void releaseFrameCapture(String roomId,int type){
        ALogUtil.d(TAG, "releaseFrameCapture sessionId = " + roomId + " mapsize = "+ mCaptureFactoryMap.size() + "type = "+type);
        if (mCaptureFactoryMap.isEmpty() || !mCaptureFactoryMap.containsKey(type)) {
            return;
        }
        IFactoryFrameCapture factory = mCaptureFactoryMap.get(type);
        if (factory != null) {
            factory.releaseFrameCapture(roomId);
        }
    }

    public static void setFrameCapture(int type, IFactoryFrameCapture factory) {
        mCaptureFactoryMap.put(type, factory);
    }


    static public interface IFactoryFrameCapture {
        IFrameCapture allocFrameCapture(String roomId);
        void releaseFrameCapture(String roomId);
    }


    /**
     * debug.capture.type above 0 wins outright and returns at once, skipping even the container
     * property; a non-numeric value makes parseInt throw NumberFormatException. Otherwise the
     * passed type stands unless the board is second generation. Example: type 3, second
     * generation, extra type 10 gives 10, and debug.capture.container_encode set to 1 then turns
     * it into 6.
     */
    public static int selectCaptureType(int captureType, boolean is2GenBoardCard) {
        String debugType = SystemProperties.get("debug.capture.type", "0");
        int type = Integer.parseInt(debugType);
        if (type > 0) {
            captureType = type;
            ALogUtil.i(TAG, "use property debug.capture.type="+type);
            return captureType;
        } 
        
        ALogUtil.i(TAG, "type "+captureType+" , we will use  exCaptureType:"+mExCaptureType+" is2GenBoardCard:"+is2GenBoardCard);

        if (is2GenBoardCard) {
            // On second-generation boards the caller's type is discarded, defaulting to
            // TYPE_SURFACE_TEXTURE_TO_YUV and switching only for extra types 1, 2, 3, 10 and 11.
            captureType = TYPE_SURFACE_TEXTURE_TO_YUV;
            switch (mExCaptureType) {
                case 1:
                    captureType = TYPE_SURFACE_TEXTURE_2D;
                    break;
                case 11:
                    captureType = TYPE_STREAMING_SDK_TEXTURE;
                    break;
                case 10:
                    captureType = TYPE_STEAMING_SDK;
                    break;
                case 2:
                    captureType = TYPE_SURFACE_TEXTURE_ENCODER;
                    break;
                case 3:
                    captureType = TYPE_SURFACE_TEXTURE;
                    break;
                default:
                    break;
            }
        }
        // Applied last, so it overrides both the caller's type and the board-based choice.
        String debugContainerType = SystemProperties.get("debug.capture.container_encode", "false");
        if ("true".equals(debugContainerType) || "1".equals(debugContainerType)) {
            captureType = TYPE_NVHWCCLIENT_RGBA;
        }
        ALogUtil.d(TAG, "selectCaptureType captureType = "+captureType);
        return captureType;
    }

}
