package d.a.b.z;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import d.a.b.y.o.b;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class TypeTokenTest {
  @Test
  public void aTokenHoldsItsGenericType() {
    a<Map<String, List<Integer>>> token = new a<Map<String, List<Integer>>>() {};
    assertEquals(Map.class, token.a());
    assertEquals("java.util.Map<java.lang.String, java.util.List<java.lang.Integer>>", token.toString());
    a<?> same = a.a(token.b());
    assertEquals(token, same);
    assertEquals(token.hashCode(), same.hashCode());
    assertFalse(token.equals(new a<Map<String, Integer>>() {}));
  }

  @Test
  @SuppressWarnings("rawtypes")
  public void aRawSubclassIsRefused() {
    assertThrows(RuntimeException.class, () -> new a() {});
  }

  @Test
  public void theAccessorOpensAPrivateMember() throws Exception {
    Field field = Secret.class.getDeclaredField("value");
    assertThrows(IllegalAccessException.class, () -> field.get(new Secret()));
    b.a().a(field);
    assertEquals("hidden", field.get(new Secret()));
  }
}

class Secret {
  private final String value = "hidden";
}
