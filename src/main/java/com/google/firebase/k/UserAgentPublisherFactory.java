package com.google.firebase.k;

/**
 * One shared instance is enough because the factory keeps no state of its own.
 */
final class UserAgentPublisherFactory implements com.google.firebase.components.g_2 {
    private static final UserAgentPublisherFactory INSTANCE = new UserAgentPublisherFactory();

    private UserAgentPublisherFactory() {
    }

    @Override
    public final Object a(com.google.firebase.components.e_2 container) {
        // The user-agent text from the f_2 set is fixed once c_2 is built, so later changes to the
        // set are not seen.
        return new c_2(container.b(f_2.class), d_2.b());
    }

    public static com.google.firebase.components.g_2 a() {
        return INSTANCE;
    }
}
