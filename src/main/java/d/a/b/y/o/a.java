package d.a.b.y.o;

import java.lang.reflect.AccessibleObject;

final class a extends b {

  @Override
  public void a(AccessibleObject ao) {
    // Turns off Java access checks for ao, so later reflective use of it succeeds.
    ao.setAccessible(true);
  }
}
