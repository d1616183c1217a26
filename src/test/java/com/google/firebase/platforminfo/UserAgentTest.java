/*
 * Builds a component runtime that holds the default user-agent publisher and a given set of
 * LibraryVersion entries, then checks the string the publisher produces. One test also checks that
 * the Kotlin version detector matches the Kotlin runtime.
 */
package com.google.firebase.platforminfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;

import java.util.Collections;

public class UserAgentTest {
  /**
   * Slot 0 holds the publisher's component, and each version joins the LibraryVersion set after
   * it.
   */
  private static UserAgentPublisher publisher(LibraryVersion... versions) {
    Component<?>[] components = new Component<?>[versions.length + 1];
    components[0] = DefaultUserAgentPublisher.component();
    for (int i = 0; i < versions.length; i++) {
      components[i + 1] = Component.intoSet(versions[i], LibraryVersion.class);
    }
    // Runnable::run runs the runtime's work on the calling thread.
    return new ComponentRuntime(Runnable::run, Collections.emptyList(), components).get(UserAgentPublisher.class);
  }

  @Test
  public void joinsTheRegisteredVersionsAndThenTheGlobalOnes() {
    String text = publisher(new LibraryVersion("fire-core", "19.3.0"), new LibraryVersion("fire-iid", "20.0.2")).getUserAgent();
    // Either order is accepted because the set gives no fixed order.
    assertTrue(text.equals("fire-core/19.3.0 fire-iid/20.0.2") || text.equals("fire-iid/20.0.2 fire-core/19.3.0"));
    assertEquals("", publisher().getUserAgent());

    // The global registrar is shared static state, so every publisher built after this line also
    // reports kotlin.
    GlobalLibraryVersionRegistrar.getInstance().registerVersion("kotlin", "1.3.72");
    assertEquals("fire-core/19.3.0 kotlin/1.3.72", publisher(new LibraryVersion("fire-core", "19.3.0")).getUserAgent());
    // With no registered versions, the text starts with the separating space.
    assertEquals(" kotlin/1.3.72", publisher().getUserAgent());
  }

  @Test
  public void findsTheKotlinVersion() {
    assertEquals(kotlin.KotlinVersion.CURRENT.toString(), KotlinDetector.detectVersion());
  }
}
