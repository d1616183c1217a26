package com.google.firebase.k;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * The joined "name/version" string is built once in the constructor, and a() appends the global
 * entries on every call.
 */
public class c_2 implements h_2 {
    private final d_2 globalVersionInfo;
    private final String userAgent;

    c_2(Set<f_2> versions, d_2 globalVersionInfo) {
        this.userAgent = joinVersions(versions);
        this.globalVersionInfo = globalVersionInfo;
    }

    public static Component<h_2> b() {
        Component.Builder<h_2> builder = Component.builder(h_2.class);
        builder.add(Dependency.setOf(f_2.class));
        builder.factory(UserAgentPublisherFactory.a());
        return builder.build();
    }

    @Override
    public String a() {
        // With no global entries, the fixed string is returned alone, so no trailing space
        // appears.
        if (this.globalVersionInfo.a().isEmpty()) {
            return this.userAgent;
        }
        String str = this.userAgent;
        String globalVersions = joinVersions(this.globalVersionInfo.a());
        // Capacity covers both parts plus the separator. For example, 10 and 5 characters give 16.
        StringBuilder sb = new StringBuilder(String.valueOf(str).length() + 1 + String.valueOf(globalVersions).length());
        sb.append(str);
        sb.append(" ");
        sb.append(globalVersions);
        return sb.toString();
    }

    // Formats each entry as "name/version", separated by spaces.
    private static String joinVersions(Set<f_2> set) {
        StringBuilder sb = new StringBuilder();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            f_2 libraryVersion = (f_2) it.next();
            sb.append(libraryVersion.a());
            sb.append('/');
            sb.append(libraryVersion.b());
            // The space goes only between entries: {a/1, b/2} gives "a/1 b/2", and an empty set
            // gives "". Order follows the set's iteration order.
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
