package utils;

/**
 * Two values held together.
 */
public class Pair<K, V> {
	private final K key;
	private final V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		// Compares both parts null-safely, whatever the type arguments. hashCode agrees with it,
		// and toString gives e.g. "(a, 1)".
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return java.util.Objects.equals(key, p.key) && java.util.Objects.equals(value, p.value);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(key, value);
	}

	@Override
	public String toString() {
		return "(" + key + ", " + value + ")";
	}
}
