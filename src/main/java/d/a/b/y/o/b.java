package d.a.b.y.o;

import com.google.gson.internal.JavaVersion;

import java.lang.reflect.AccessibleObject;

public abstract class b {

  /**
   * Picked once at class load from the Java version; every caller of a() shares this one instance.
   */
  private static final b a = JavaVersion.getMajorJavaVersion() < 9
      ? new a() : new c_2();

  public static b a() {
    return a;
  }

  public abstract void a(AccessibleObject ao);
}
