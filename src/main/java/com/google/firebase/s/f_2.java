/*
 * Maps an SDK name to which heartbeat kind, if any, is due.
 */
package com.google.firebase.s;

/**
 * Tells which heartbeats are due for an SDK.
 */
public interface f_2 {

    enum a {
        NONE,
        SDK,
        GLOBAL,
        COMBINED
    }

    a a(String sdkName);
}
