/*
 * Grants reflective access to any AccessibleObject by calling setAccessible(true) on it.
 */
package d.a.b.y.o;

import java.lang.reflect.AccessibleObject;

final class PreJava9ReflectionAccessor extends ReflectionAccessor {

  @Override
  public void makeAccessible(AccessibleObject ao) {
    ao.setAccessible(true);
  }
}
