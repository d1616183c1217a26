package com.google.firebase.platforminfo;

/**
 * Publishes the user-agent text of the registered library versions.
 */
public interface UserAgentPublisher {
    String getUserAgent();
}
