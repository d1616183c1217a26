package d.a.b.y.o;

import com.google.gson.internal.JavaVersion;

import java.lang.reflect.AccessibleObject;

public abstract class ReflectionAccessor {

  /**
   * Picked once at class load from the Java version; every caller of getInstance() shares this one instance.
   */
  private static final ReflectionAccessor instance = JavaVersion.getMajorJavaVersion() < 9
      ? new PreJava9ReflectionAccessor() : new UnsafeReflectionAccessor();

  public static ReflectionAccessor getInstance() {
    return instance;
  }

  public abstract void makeAccessible(AccessibleObject ao);
}
