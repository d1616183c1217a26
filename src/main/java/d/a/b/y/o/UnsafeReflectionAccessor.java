package d.a.b.y.o;

import java.lang.reflect.AccessibleObject;

/**
 * The accessor for Java 9 and later: hands on to Gson's, which knows that platform's module checks.
 */
final class UnsafeReflectionAccessor extends ReflectionAccessor {

  @Override
  public void makeAccessible(AccessibleObject ao) {
    com.google.gson.internal.reflect.ReflectionAccessor.getInstance().makeAccessible(ao);
  }
}
