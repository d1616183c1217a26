package com.google.firebase.k;

/**
 * Publishes the user-agent text of the registered library versions.
 */
public interface h_2 {
    String a();
}
