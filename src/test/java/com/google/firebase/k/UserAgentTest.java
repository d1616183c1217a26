package com.google.firebase.k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;

import java.util.Collections;

public class UserAgentTest {
  private static h_2 publisher(f_2... versions) {
    Component<?>[] components = new Component<?>[versions.length + 1];
    components[0] = c_2.b();
    for (int i = 0; i < versions.length; i++) {
      components[i + 1] = Component.intoSet(versions[i], f_2.class);
    }
    return new ComponentRuntime(Runnable::run, Collections.emptyList(), components).get(h_2.class);
  }

  @Test
  public void joinsTheRegisteredVersionsAndThenTheGlobalOnes() {
    String text = publisher(new f_2("fire-core", "19.3.0"), new f_2("fire-iid", "20.0.2")).a();
    assertTrue(text.equals("fire-core/19.3.0 fire-iid/20.0.2") || text.equals("fire-iid/20.0.2 fire-core/19.3.0"));
    assertEquals("", publisher().a());

    d_2.b().a("kotlin", "1.3.72");
    assertEquals("fire-core/19.3.0 kotlin/1.3.72", publisher(new f_2("fire-core", "19.3.0")).a());
    assertEquals(" kotlin/1.3.72", publisher().a());
  }

  @Test
  public void findsTheKotlinVersion() {
    assertEquals(kotlin.KotlinVersion.CURRENT.toString(), e_2.a());
  }
}
