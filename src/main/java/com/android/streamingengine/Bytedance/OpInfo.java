/*
 * Plain record of one frame's index, operation time and operation description.
 */
package com.android.streamingengine.Bytedance;

public class OpInfo {
    public Long mIndex;            //帧索引
    public Long mOpTimeMs;         //该帧操作时间戳，单位毫秒
    public String mOpStr;         //该帧当前完成的操作描述
}
