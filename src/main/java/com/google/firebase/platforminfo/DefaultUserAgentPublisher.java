/*
 * Builds a user-agent string from library name/version pairs. The version set injected through the
 * component framework is joined once at construction, and the global registrar's entries are
 * joined again on each request and appended after a space. component() declares the set dependency
 * and hands construction to the shared UserAgentPublisherFactory.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * The joined "name/version" string is built once in the constructor, and getUserAgent() appends
 * the global entries on every call.
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {
    private final GlobalLibraryVersionRegistrar globalVersionInfo;
    private final String userAgent;

    DefaultUserAgentPublisher(Set<LibraryVersion> versions, GlobalLibraryVersionRegistrar globalVersionInfo) {
        this.userAgent = joinVersions(versions);
        this.globalVersionInfo = globalVersionInfo;
    }

    public static Component<UserAgentPublisher> component() {
        Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
        // Depends on the whole set of LibraryVersion components, not on a single one.
        builder.add(Dependency.setOf(LibraryVersion.class));
        builder.factory(UserAgentPublisherFactory.getInstance());
        return builder.build();
    }

    @Override
    public String getUserAgent() {
        // With no global entries the cached string is returned as is, so no trailing space
        // appears.
        if (this.globalVersionInfo.getRegisteredVersions().isEmpty()) {
            return this.userAgent;
        }
        String globalVersions = joinVersions(this.globalVersionInfo.getRegisteredVersions());
        // The capacity fits exactly: own text, one space, global text; "a/1" and "b/2" give
        // 3+1+3=7.
        StringBuilder sb = new StringBuilder(String.valueOf(this.userAgent).length() + 1 + String.valueOf(globalVersions).length());
        sb.append(this.userAgent);
        sb.append(" ");
        sb.append(globalVersions);
        return sb.toString();
    }

    // Formats each entry as "name/version", separated by spaces.
    private static String joinVersions(Set<LibraryVersion> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryVersion> it = set.iterator();
        while (it.hasNext()) {
            LibraryVersion libraryVersion = it.next();
            sb.append(libraryVersion.getLibraryName());
            sb.append('/');
            sb.append(libraryVersion.getVersion());
            // The space goes only between entries: {a/1, b/2} gives "a/1 b/2", and an empty set
            // gives "".
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
