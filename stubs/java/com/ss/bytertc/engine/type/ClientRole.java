// Stand-in for the RTC SDK (com.ss.bytertc): client role.
package com.ss.bytertc.engine.type;

public enum ClientRole {
    CLIENT_ROLE_BROADCASTER
}
