package d.a.b.y.o;

import com.google.gson.internal.reflect.ReflectionAccessor;

import java.lang.reflect.AccessibleObject;

/**
 * The accessor for Java 9 and later: hands on to Gson's, which knows that platform's module checks.
 */
final class c_2 extends b {

  @Override
  public void a(AccessibleObject ao) {
    ReflectionAccessor.getInstance().makeAccessible(ao);
  }
}
