/*
 * Holds the settings for one streaming session as public mutable fields that callers set and read
 * directly, with no validation or synchronization. The two groups, BizConfig and EngineConfig, are
 * created once in the constructor and handed out by reference through their getters, so edits made
 * through a getter change this object. toString joins the fields into one line for logging.
 */
package com.volcengine.cloudgame.cgengine;

public class StreamingConfig {

    /**
     * Assigned only in the constructor and never reassigned in this class, so getEngineConfig does
     * not return null.
     */
    private EngineConfig mEngineConfig;

    private BizConfig mBizConfig;

    /**
     * Non-static inner class, so an instance can only be made through an enclosing
     * StreamingConfig, as the constructor does.
     */
    public class BizConfig {
        public boolean mIsSupportPb = false;
        public String mClientSDKVersion = null;
        public String mPackageId = null;
        public String mDeepLink = null;
        public boolean mSupportCrashLogReport = false;
        public boolean mRemoteInitedLocation = false;
        public double mRemoteInitLongitude = 0;
        public double mRemoteInitLatitude = 0;
        public boolean mPreLauncher = false;
        public String mProductId = null;
        public String mAccountId = null;
        public long mGameId = 0;
    }

    /**
     * Also non-static, and its String fields start as null because they have no initializers.
     * Neither inner class overrides toString, so StreamingConfig.toString prints both in Object's
     * default class-name-and-hash form.
     */
    public class EngineConfig {
        public String mRoomId;
        public String mPodUserid;
        public String mRtcAppid;
        public String mRtcToken;
        public String mRtcDeviceId;
        public String mRtcBussinessId;
    }

    public int mInitFps = 0;

    public int mInitBitrate = 0;

    public boolean mExpectFpsKbps = false;

    public int mExCaptureType = 0;

    public int mTargetMinFps = 0;

    public boolean mDisablePushBlackFrame =false;

    public boolean mEnableSharpen = false;

    public String mSharpnessJsonStr = null;

    public boolean mFullDisplayFlag;

    public String mWebVideoCodec;

    public String mContainerEncode;

    public boolean mExpectResolution = false;

    public boolean mP2PRender = false;

    /**
     * Starts at 4 rather than 0, unlike mExCaptureType above.
     */
    public int mCaptureType = 4;

    /**
     * These three start at -1 instead of 0, as do the playout bounds below.
     */
    public int mInitClarityId = -1;
    public int mMaxBitrate = -1;
    public int mResolution = -1;

    public boolean mIsBTD2 = false;

    public String mVpaasConfig;
    public String mRtcAbLabel;
    public String mRtcExpectIDC;
    public String mRtcBussiness;
    public String mRTCDeviceId;

    public String mWebTransportEndPointIp;
    public int mWebTransportEndPointPort;

    public int mMinQP = 0;
    public int mMaxQP = 0;

    //WEB版本属性设置
    public String mVideoStandard = "";

    public int mMinBitratePer = 0;

    /**
     * Starts at 100, while mMinBitratePer starts at 0.
     */
    public int mH265BitratePer = 100;

    //playout延迟lowbound
    public  int mPlayoutMinMs = -1;
    //playout延迟upbound
    public  int mPlayoutMaxMs = -1;

    public boolean mCropMode = false;

    public boolean mIsFusion = false;

    /**
     * Starts at 5; it is not among the fields toString prints, so it will not appear in logged
     * output.
     */
    public int mWebTsTimeOut = 5;



    /**
     * The port starts at -1 while the IP and IDC name start as null.
     */
    public int mLlamaPort = -1;
    public String mLlamaIp;
    public String mLlamaIdcName;

    public boolean mIsBoeEnv = false;

    public String mPodId;




    /**
     * Creating both groups here is what lets the two getters return usable objects right after
     * construction.
     */
    public StreamingConfig() {
        mBizConfig = new BizConfig();
        mEngineConfig = new EngineConfig();
    }

    /**
     * Returns the shared instance, not a copy, so assignments to its fields persist in this
     * config.
     */
    public BizConfig getBizConfig() {
        return mBizConfig;
    }

    public EngineConfig getEngineConfig() {
        return mEngineConfig;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null String prints as 'null' with
        // quotes, while numbers and booleans print bare.
        return "StreamingConfig{" +
                "mEngineConfig=" + mEngineConfig +
                ", mBizConfig=" + mBizConfig +
                ", mInitFps=" + mInitFps +
                ", mInitBitrate=" + mInitBitrate +
                ", mExpectFpsKbps=" + mExpectFpsKbps +
                ", mExCaptureType=" + mExCaptureType +
                ", mTargetMinFps=" + mTargetMinFps +
                ", mDisablePushBlackFrame=" + mDisablePushBlackFrame +
                ", mEnableSharpen=" + mEnableSharpen +
                ", mSharpnessJsonStr='" + mSharpnessJsonStr + '\'' +
                ", mFullDisplayFlag=" + mFullDisplayFlag +
                ", mWebVideoCodec='" + mWebVideoCodec + '\'' +
                ", mContainerEncode='" + mContainerEncode + '\'' +
                ", mExpectResolution=" + mExpectResolution +
                ", mP2PRender=" + mP2PRender +
                ", mCaptureType=" + mCaptureType +
                ", mInitClarityId=" + mInitClarityId +
                ", mMaxBitrate=" + mMaxBitrate +
                ", mResolution=" + mResolution +
                ", mIsBTD2=" + mIsBTD2 +
                ", mVpaasConfig='" + mVpaasConfig + '\'' +
                ", mRtcAbLabel='" + mRtcAbLabel + '\'' +
                ", mRtcExpectIDC='" + mRtcExpectIDC + '\'' +
                ", mRtcBussiness='" + mRtcBussiness + '\'' +
                ", mRTCDeviceId='" + mRTCDeviceId + '\'' +
                ", mWebTransportEndPointIp='" + mWebTransportEndPointIp + '\'' +
                ", mWebTransportEndPointPort=" + mWebTransportEndPointPort +
                ", mMinQP=" + mMinQP +
                ", mMaxQP=" + mMaxQP +
                ", mVideoStandard='" + mVideoStandard + '\'' +
                ", mMinBitratePer=" + mMinBitratePer +
                ", mH265BitratePer=" + mH265BitratePer +
                ", mPlayoutMinMs=" + mPlayoutMinMs +
                ", mPlayoutMaxMs=" + mPlayoutMaxMs +
                ", mCropMode=" + mCropMode +
                ", mIsFusion=" + mIsFusion +
                ", mLlamaPort=" + mLlamaPort +
                ", mLlamaIp='" + mLlamaIp + '\'' +
                ", mLlamaIdcName='" + mLlamaIdcName + '\'' +
                ", mIsBoeEnv=" + mIsBoeEnv +
                ", mPodId='" + mPodId + '\'' +
                '}';
    }
}
