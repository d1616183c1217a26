package com.google.firebase.platforminfo;

/**
 * One shared instance is enough because the factory keeps no state of its own.
 */
final class UserAgentPublisherFactory implements com.google.firebase.components.ComponentFactory<UserAgentPublisher> {
    private static final UserAgentPublisherFactory INSTANCE = new UserAgentPublisherFactory();

    private UserAgentPublisherFactory() {
    }

    @Override
    public final UserAgentPublisher create(com.google.firebase.components.ComponentContainer container) {
        // The user-agent text from the LibraryVersion set is fixed once DefaultUserAgentPublisher is
        // built, so later changes to the set are not seen.
        return new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
    }

    public static com.google.firebase.components.ComponentFactory<UserAgentPublisher> getInstance() {
        return INSTANCE;
    }
}
