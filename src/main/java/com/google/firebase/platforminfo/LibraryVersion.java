/*
 * Holds an immutable name and version pair, which the user-agent publisher prints as name/version
 * and the global registrar stores.
 */
package com.google.firebase.platforminfo;

/**
 * One library's name and version.
 */
public final class LibraryVersion {
    private final String name;
    private final String version;

    public LibraryVersion(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getLibraryName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
