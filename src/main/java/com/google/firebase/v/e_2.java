/*
 * Process-wide registry of library name/version pairs, guarded by locking on the set itself.
 * Readers get an unmodifiable snapshot, so later registrations never change a set already handed
 * out.
 */
package com.google.firebase.v;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Libraries registered at run time, outside the component container.
 */
public class e_2 {
    private static final e_2 INSTANCE = new e_2();

    private final Set<g_2> a = new HashSet<>();

    public static e_2 a() {
        return INSTANCE;
    }

    /**
     * A copy of the registered versions.
     */
    public Set<g_2> b() {
        synchronized (a) {
            return Collections.unmodifiableSet(new HashSet<>(a));
        }
    }

    public void c(String name, String version) {
        synchronized (a) {
            a.add(g_2.a(name, version));
        }
    }
}
