/*
 * Supplies the user-agent string built from registered library versions.
 */
package com.google.firebase.v;

/**
 * Gives the user agent: the registered libraries as "name/version" pairs.
 */
public interface i_2 {
    String a();
}
