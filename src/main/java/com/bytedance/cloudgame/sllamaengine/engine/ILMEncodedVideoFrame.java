package com.bytedance.cloudgame.sllamaengine.engine;

import java.nio.ByteBuffer;

/**
 * EncodedVideoFrame
 */
public class ILMEncodedVideoFrame {
    /**
     * CodecType
     */
    private int codecType = 0;
    /**
     * TimeStampUs
     */
    private long timestampUs;
    /**
     * TimeStampDtsUs
     */
    private long timestampDtsUs;
    /**
     * Width
     */
    private int width;
    /**
     * Height
     */
    private int height;
    /**
     * PictureType
     */
    private int pictureType = 0;
    /**
     * Rotation
     */
    private int rotation = 1;
    /**
     * Data
     */
    private ByteBuffer data;
    /**
     * DataSize
     */
    private int dataSize;


    /**
     * @param codecType      codecType
     * @param timestampUs    timestampUs
     * @param timestampDtsUs timestampDtsUs
     * @param width          width
     * @param height         height
     * @param pictureType    pictureType
     * @param rotation       rotation
     * @param data           data
     * @param dataSize       dataSize
     */
    public ILMEncodedVideoFrame(int codecType, long timestampUs, long timestampDtsUs, int width, int height, int pictureType, int rotation, ByteBuffer data, int dataSize) {
        // Field initializers (codec and picture type 0, rotation 1) are always overwritten here,
        // since this is the only constructor.
        this.codecType = codecType;
        this.timestampUs = timestampUs;
        this.timestampDtsUs = timestampDtsUs;
        this.width = width;
        this.height = height;
        this.pictureType = pictureType;
        this.rotation = rotation;
        // The buffer is stored as given, not copied, so its position and limit stay under the
        // caller's control.
        this.data = data;
        // dataSize is kept apart from the buffer and never checked against its remaining bytes.
        this.dataSize = dataSize;
    }

    /**
     * @return codecType
     */
    public int getCodecType() {
        return codecType;
    }

    /**
     * @return timestampUs
     */
    public long getTimestampUs() {
        return timestampUs;
    }

    /**
     * @return timestampDtsUs
     */
    public long getTimestampDtsUs() {
        return timestampDtsUs;
    }

    /**
     * @return width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return pictureType
     */
    public int getPictureType() {
        return pictureType;
    }

    /**
     * @return rotation
     */
    public int getRotation() {
        return rotation;
    }

    /**
     * @return data
     */
    public ByteBuffer getData() {
        // Returns the same buffer that was passed in, so a relative read here moves the position
        // the caller sees.
        return data;
    }

    /**
     * @return dataSize
     */
    public int getDataSize() {
        return dataSize;
    }
}
