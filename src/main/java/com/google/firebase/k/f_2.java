package com.google.firebase.k;

/**
 * One library's name, a(), and version, b().
 */
public final class f_2 {
    private final String name;
    private final String version;

    public f_2(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String a() {
        return name;
    }

    public String b() {
        return version;
    }
}
