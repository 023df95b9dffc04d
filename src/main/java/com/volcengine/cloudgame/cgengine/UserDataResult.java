/*
 * Immutable report of one user data transfer step: status, action, archive, local file, byte
 * progress and elapsed time.
 */
package com.volcengine.cloudgame.cgengine;

/**
 * One progress or outcome report of a user data download or upload.
 */
public class UserDataResult {
    public final String taskStatus;
    public final String action;
    public final String archiveUri;
    public final String localPath;
    /**
     * Progress is completedBytes over totalBytes, so 512 of 2048 is 25%.
     */
    public final long totalBytes;
    public final long completedBytes;
    public final long costTimeMs;

    public UserDataResult(String taskStatus, String action, String archiveUri, String localPath,
                          long totalBytes, long completedBytes, long costTimeMs) {
        this.taskStatus = taskStatus;
        this.action = action;
        this.archiveUri = archiveUri;
        this.localPath = localPath;
        this.totalBytes = totalBytes;
        this.completedBytes = completedBytes;
        this.costTimeMs = costTimeMs;
    }
}
