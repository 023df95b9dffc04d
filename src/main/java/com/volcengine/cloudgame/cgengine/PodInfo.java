/*
 * Identifies the pod and its provider, both as plain mutable strings.
 */
package com.volcengine.cloudgame.cgengine;

/**
 * The pod the engine streams from, and who provides it ("bytedance" is the default provider).
 */
public class PodInfo {
    public String podId;
    public String providerId;

    public PodInfo(String podId, String providerId) {
        this.podId = podId;
        this.providerId = providerId;
    }

    @Override
    public String toString() {
        // Both ids are printed, and a null id prints as null.
        return "PodInfo{podId=" + podId + ", providerId=" + providerId + "}";
    }
}
