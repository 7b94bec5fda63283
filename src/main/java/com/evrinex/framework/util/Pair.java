package com.evrinex.framework.util;

/**
 * An immutable key and value.  Two pairs are equal when their keys and values are equal, so a
 * pair can serve as a map key.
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
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return (key == null ? other.key == null : key.equals(other.key))
				&& (value == null ? other.value == null : value.equals(other.value));
	}

	@Override
	public int hashCode() {
		return 31 * (key == null ? 0 : key.hashCode()) + (value == null ? 0 : value.hashCode());
	}

	@Override
	public String toString() {
		return "(" + key + ", " + value + ")";
	}
}
