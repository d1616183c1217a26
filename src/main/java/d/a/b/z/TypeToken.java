package d.a.b.z;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {

	final Type type;
	final Class<? super T> rawType;
	final int hashCode;

	/**
	 * Reads T from the generic superclass, so callers must subclass with a concrete argument, e.g.
	 * new TypeToken<List<String>>() {}.
	 */
	@SuppressWarnings("unchecked")
	protected TypeToken() {
		type = getSuperclassTypeParameter(getClass());
		rawType = (Class<? super T>) $Gson$Types.getRawType(type);
		// Hash is cached once, and equals compares type, so both stay consistent for the object's
		// lifetime.
		hashCode = type.hashCode();
	}

	// type argument of the generic superclass of the given class
	static Type getSuperclassTypeParameter(Class<?> context) {
		Type superclass = context.getGenericSuperclass();
		if (superclass instanceof Class) {
			// A raw subclass leaves no type argument to read.
			throw new RuntimeException("Missing type parameter.");
		}
		ParameterizedType parameterized = (ParameterizedType) superclass;
		return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
	}

	public final Class<? super T> getRawType() {
		return rawType;
	}

	@Override
	public final boolean equals(Object o) {
		return o instanceof TypeToken && $Gson$Types.equals(type,
				((TypeToken<?>) o).type);
	}

	@Override
	public final int hashCode() {
		return this.hashCode;
	}

	@Override
	public final String toString() {
		return $Gson$Types.typeToString(type);
	}

	public static TypeToken<?> get(Type type) {
		return new TypeToken<Object>(type);
	}

	public static <T> TypeToken<T> get(Class<T> type) {
		return new TypeToken<T>(type);
	}

	@SuppressWarnings("unchecked")
	TypeToken(Type type) {
		$Gson$Preconditions.checkNotNull(type);
		this.type = $Gson$Types.canonicalize(type);
		this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
		this.hashCode = this.type.hashCode();
	}

	public final Type getType() {
		return type;
	}
}
