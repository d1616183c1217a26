package com.google.firebase.k;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The process-wide set of global library versions, which every publisher appends to its text.
 */
public final class d_2 {
    private static final d_2 INSTANCE = new d_2();
    private final Set<f_2> versions = new LinkedHashSet<>();

    private d_2() {
    }

    public static d_2 b() {
        return INSTANCE;
    }

    /**
     * Adds one global entry.
     */
    public synchronized void a(String name, String version) {
        versions.add(new f_2(name, version));
    }

    /**
     * A copy of the entries, in the order they were added.
     */
    public synchronized Set<f_2> a() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(versions));
    }
}
