// Stand-in for the RTC SDK (com.ss.bytertc): SDK log levels of onLoggerMessage (no caller names one).
package com.ss.bytertc.engine.utils;

public class LogUtil {
    public enum LogLevel {
    }
}
