package com.google.firebase.k;

public final class e_2 {
    public static String a() {
        try {
            return g.d_2.f.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
