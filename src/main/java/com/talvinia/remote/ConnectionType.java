/*
 * Names the connection modes; the example picks LAN, and RelayConnection reports INTERNET.
 */
package com.talvinia.remote;

/**
 * How the box is reached: over the LAN, over the internet through the relay, LAN first and then
 * the internet (DEFAULT), or not at all.
 */
public enum ConnectionType {
    LAN,
    INTERNET,
    DEFAULT,
    NOTCONNECT
}
