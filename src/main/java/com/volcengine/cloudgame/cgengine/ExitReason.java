package com.volcengine.cloudgame.cgengine;

/**
 * 退出原因
 */
public enum ExitReason {
    /**
     * @brief 游戏进程主动退出
     */
    eExitReasonGameCrash(0),
    /**
     * @brief 引擎收到 paas 停止指令
     * 主动调用destroy退出，不会回调此原因
     */
    eExitReasonPaasStop(5);


    public int reason;

    ExitReason(int reason) {
        this.reason = reason;
    }


    /**
     * Returns the numeric code: 0 for eExitReasonGameCrash and 5 for eExitReasonPaasStop.
     */
    public int value() {
        return this.reason;
    }
}
