// Stand-in for the RTC SDK (com.ss.bytertc): system stats of onSysStats.
package com.ss.bytertc.engine;

public class SysStats {
}
