package d.a.b.y.o;

import d.a.b.y.e_2;

import java.lang.reflect.AccessibleObject;

public abstract class b {

  /**
   * Picked once at class load from e_2.b(); every caller of a() shares this one instance.
   */
  private static final b a = e_2.b() < 9
      ? new a() : new c_2();

  public static b a() {
    return a;
  }

  public abstract void a(AccessibleObject ao);
}
