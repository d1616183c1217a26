package d.a.b.z;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class a<T> {

	final Type b_3;
	final Class<? super T> a_4;
	final int c;

	/**
	 * Reads T from the generic superclass, so callers must subclass with a concrete argument, e.g.
	 * new a<List<String>>() {}.
	 */
	@SuppressWarnings("unchecked")
	protected a() {
		b_3 = b(getClass());
		a_4 = (Class<? super T>) $Gson$Types.getRawType(b_3);
		// Hash is cached once, and equals compares b_3, so both stay consistent for the object's
		// lifetime.
		c = b_3.hashCode();
	}

	// type argument of the generic superclass of the given class
	static Type b(Class<?> context) {
		Type superclass = context.getGenericSuperclass();
		if (superclass instanceof Class) {
			// A raw subclass leaves no type argument to read.
			throw new RuntimeException("Missing type parameter.");
		}
		ParameterizedType parameterized = (ParameterizedType) superclass;
		return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
	}

	public final Class<? super T> a() {
		return a_4;
	}

	@Override
	public final boolean equals(Object o) {
		return o instanceof a && $Gson$Types.equals(b_3,
				((a<?>) o).b_3);
	}

	@Override
	public final int hashCode() {
		return this.c;
	}

	@Override
	public final String toString() {
		return $Gson$Types.typeToString(b_3);
	}

	public static a<?> a(Type type) {
		return new a<Object>(type);
	}

	public static <T> a<T> a(Class<T> type) {
		return new a<T>(type);
	}

	@SuppressWarnings("unchecked")
	a(Type type) {
		$Gson$Preconditions.checkNotNull(type);
		this.b_3 = $Gson$Types.canonicalize(type);
		this.a_4 = (Class<? super T>) $Gson$Types.getRawType(this.b_3);
		this.c = this.b_3.hashCode();
	}

	public final Type b() {
		return b_3;
	}
}
