/*
 * Checks that a TypeToken made as an anonymous subclass keeps its full generic type, equals a
 * token rebuilt from that type in equals and hashCode, and differs from one with other type
 * arguments. It also checks that a raw token is refused and that ReflectionAccessor makes another
 * class's private field readable.
 */
package d.a.b.z;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import d.a.b.y.o.ReflectionAccessor;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class TypeTokenTest {
  @Test
  public void aTokenHoldsItsGenericType() {
    // The empty braces make an anonymous subclass, so the type argument stays in its superclass
    // signature.
    TypeToken<Map<String, List<Integer>>> token = new TypeToken<Map<String, List<Integer>>>() {};
    assertEquals(Map.class, token.getRawType());
    assertEquals("java.util.Map<java.lang.String, java.util.List<java.lang.Integer>>", token.toString());
    TypeToken<?> same = TypeToken.get(token.getType());
    assertEquals(token, same);
    assertEquals(token.hashCode(), same.hashCode());
    assertFalse(token.equals(new TypeToken<Map<String, Integer>>() {}));
  }

  @Test
  @SuppressWarnings("rawtypes")
  public void aRawSubclassIsRefused() {
    assertThrows(RuntimeException.class, () -> new TypeToken() {});
  }

  @Test
  public void theAccessorOpensAPrivateMember() throws Exception {
    Field field = Secret.class.getDeclaredField("value");
    assertThrows(IllegalAccessException.class, () -> field.get(new Secret()));
    ReflectionAccessor.getInstance().makeAccessible(field);
    assertEquals("hidden", field.get(new Secret()));
  }
}

class Secret {
  private final String value = "hidden";
}
