package com.google.firebase.k;

/**
 * One shared instance is enough because the factory keeps no state of its own.
 */
final class UserAgentPublisherFactory implements com.google.firebase.components.ComponentFactory<h_2> {
    private static final UserAgentPublisherFactory INSTANCE = new UserAgentPublisherFactory();

    private UserAgentPublisherFactory() {
    }

    @Override
    public final h_2 create(com.google.firebase.components.ComponentContainer container) {
        // The user-agent text from the f_2 set is fixed once c_2 is built, so later changes to the
        // set are not seen.
        return new c_2(container.setOf(f_2.class), d_2.b());
    }

    public static com.google.firebase.components.ComponentFactory<h_2> a() {
        return INSTANCE;
    }
}
