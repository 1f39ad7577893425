package com.google.firebase.s;

/**
 * A heartbeat consumer; components contribute these into a set.
 */
public interface e_2 {
}
