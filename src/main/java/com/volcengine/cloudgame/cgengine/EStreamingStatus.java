package com.volcengine.cloudgame.cgengine;

public enum EStreamingStatus {
    /**
     * @brief 有用户加入，但正常退出
     */
    eStreamUserNormalQuit(0x310),
    /**
     * @brief 有用户加入，但长时间无操作用被关停
     */
    eStreamUserNoOperation(0x312),
    /**
     * @brief 有用户加入，但异常退出
     */
    eStreamUserExceptionalQuit(0x316),
    /**
     * @brief 无用户加入
     */
    eStreamNoUserJoin(0x405),

    /**
     * @brief 用户尝试加入，但加入失败（如人达上限等状态）
     */
    eStreamUserJoinFailed(0x404),

    /**
     * @brief 引擎出错（RTC SDK 报告的错误）
     */
    eStreamEngineError(0x406);

    public int status;

    EStreamingStatus(int status) {
        this.status = status;
    }


    /**
     * Returns the code set in the constructor, for example 0x405 (1029) for eStreamNoUserJoin.
     */
    public int value() {
        return this.status;
    }

}
