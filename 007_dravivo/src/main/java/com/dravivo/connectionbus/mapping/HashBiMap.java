package com.dravivo.connectionbus.mapping;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Keeps the forward and inverse maps in step, so each key has one value and each value leads back
 * to one key. Null keys or values fail with NullPointerException from ConcurrentHashMap.
 */
class HashBiMap<K, V> {
	private final Map<V, K> inversed = new ConcurrentHashMap<>();
	private final Map<K, V> forward = new ConcurrentHashMap<>();

	/**
	 * Associates {@code key} with {@code value} in this map. If exactly this
	 * mapping already exists, nothing changes. If {@code key} or {@code value}
	 * is already used in another mapping, an {@link IllegalArgumentException}
	 * is thrown.
	 * 
	 * @return {@code value} if the mapping already existed, otherwise the
	 *         previous value for {@code key}
	 */
	public V put(K key, V value) {
		boolean containsKey = forward.containsKey(key);
		boolean containsValue = inversed.containsKey(value);

		// An identical existing mapping returns early, so putting the same pair twice does not
		// throw.
		if (containsKey && Objects.equals(forward.get(key), value)) {
			return value;
		}

		if (containsKey || containsValue) {
			throw new IllegalArgumentException("value/key is already used");
		}

		// Both checks passed, so the key was absent and the forward put returns null.
		inversed.put(value, key);
		return forward.put(key, value);
	}

	public V computeIfAbsent(K key,
			Supplier<V> mappingFunction) {
		Objects.requireNonNull(mappingFunction);
		V v;
		if ((v = get(key)) == null) {
			V newValue;
			// A null from the supplier leaves the map unchanged, and null is returned.
			if ((newValue = mappingFunction.get()) != null) {
				put(key, newValue);
				return newValue;
			}
		}
		return v;
	}

	public V get(K key) {
		return forward.get(key);
	}

	public boolean containsValue(V value) {
		return inversed.containsKey(value);
	}

	public Set<V> valueSet() {
		// Read-only view backed by the inverse map, so it reflects later puts.
		return Collections.unmodifiableSet(inversed.keySet());
	}

	/**
	 * Returns the key associated with {@code value} in this bi-directional map,
	 * or {@code null} if there is no such key.
	 */
	public K getKeyByValue(V value) {
		return inversed.get(value);
	}

	@Override
	public String toString() {
		return forward.toString();
	}
}
