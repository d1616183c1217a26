/*
 * The example of the library parts in the app: the user-agent publisher resolved through a
 * components runtime, the Kotlin version found, a type token of a generic type, and the accessor.
 * Run with the README's command.
 */
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.k.c_2;
import com.google.firebase.k.d_2;
import com.google.firebase.k.e_2;
import com.google.firebase.k.f_2;
import com.google.firebase.k.h_2;

import d.a.b.y.o.b;
import d.a.b.z.a;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

public class LibraryExample {
  public static void main(String[] args) throws Exception {
    d_2.b().a("kotlin", String.valueOf(e_2.a()));
    ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
        c_2.b(),
        Component.intoSet(new f_2("fire-core", "19.3.0"), f_2.class),
        Component.intoSet(new f_2("fire-iid", "20.0.2"), f_2.class));
    System.out.println("User agent: " + runtime.get(h_2.class).a());
    System.out.println("Kotlin: " + e_2.a());

    a<List<String>> token = new a<List<String>>() {};
    System.out.println("Token: raw " + token.a().getName() + ", type " + token
        + ", equal to a second: " + token.equals(new a<List<String>>() {}));

    Field field = Secret.class.getDeclaredField("value");
    b.a().a(field);
    System.out.println("Private field: " + field.get(new Secret()));
  }
}

class Secret {
  private final String value = "read through the accessor";
}
