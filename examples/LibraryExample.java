/*
 * The example of the library parts in the app: the user-agent publisher resolved through a
 * components runtime, the Kotlin version found, a type token of a generic type, and the accessor.
 * Run with the README's command.
 */
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.platforminfo.DefaultUserAgentPublisher;
import com.google.firebase.platforminfo.GlobalLibraryVersionRegistrar;
import com.google.firebase.platforminfo.KotlinDetector;
import com.google.firebase.platforminfo.LibraryVersion;
import com.google.firebase.platforminfo.UserAgentPublisher;

import d.a.b.y.o.ReflectionAccessor;
import d.a.b.z.TypeToken;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * The global kotlin entry only has to exist before getUserAgent is called, because the publisher
 * reads the registrar on each call. When Kotlin is absent, detectVersion gives null and
 * String.valueOf turns it into the text "null".
 */
public class LibraryExample {
  public static void main(String[] args) throws Exception {
    GlobalLibraryVersionRegistrar.getInstance().registerVersion("kotlin", String.valueOf(KotlinDetector.detectVersion()));
    // The publisher component depends on the set of LibraryVersion, and the two intoSet components
    // supply that set with two entries.
    ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
        DefaultUserAgentPublisher.component(),
        Component.intoSet(new LibraryVersion("fire-core", "19.3.0"), LibraryVersion.class),
        Component.intoSet(new LibraryVersion("fire-iid", "20.0.2"), LibraryVersion.class));
    // The printed text is the two set entries as name/version, then a space and the global kotlin
    // entry.
    System.out.println("User agent: " + runtime.get(UserAgentPublisher.class).getUserAgent());
    System.out.println("Kotlin: " + KotlinDetector.detectVersion());

    // The empty braces make an anonymous subclass, so the type argument List<String> stays in the
    // class's generic superclass for the token to read.
    TypeToken<List<String>> token = new TypeToken<List<String>>() {};
    System.out.println("Token: raw " + token.getRawType().getName() + ", type " + token
        + ", equal to a second: " + token.equals(new TypeToken<List<String>>() {}));

    // Field.get on a private field of another class throws IllegalAccessException unless the field
    // has been made accessible, so the read depends on the accessor call before it.
    Field field = Secret.class.getDeclaredField("value");
    ReflectionAccessor.getInstance().makeAccessible(field);
    System.out.println("Private field: " + field.get(new Secret()));
  }
}

class Secret {
  private final String value = "read through the accessor";
}
