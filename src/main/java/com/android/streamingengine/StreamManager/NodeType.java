/*
 * Kind of node that an IStreamNode reports from getNodeType.
 */
package com.android.streamingengine.StreamManager;

public enum NodeType {
    /**
     * 推流节点
     */
    StreamNode,
    /**
     * 转推节点
     */
    TransferNode,
    /**
     * 录屏节点
     */
    Record;
}
