/*
 * Callback for user data transfer reports, called with both progress and final results.
 */
package com.volcengine.cloudgame.cgengine;

/**
 * Receives the progress and outcome of user data downloads and uploads.
 */
public interface IUserDataResultHandle {
    void reportStatus(UserDataResult result);
}
