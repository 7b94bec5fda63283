package com.evrinex.search.common.util.collection;

import java.util.Map;
import java.util.SortedMap;

public interface Trie<K, V> extends SortedMap<K, V> {

  Map.Entry<K, V> select(K key);

  K selectKey(K key);

  V selectValue(K key);

  Map.Entry<K, V> select(K key, Cursor<? super K, ? super V> cursor);

  Map.Entry<K, V> traverse(Cursor<? super K, ? super V> cursor);

  SortedMap<K, V> getPrefixedBy(K key);

  /**
   * The length is counted in bits, not elements. With 16 bits per element, a three-element prefix
   * is 48 bits.
   */
  SortedMap<K, V> getPrefixedBy(K key, int lengthInBits);

  SortedMap<K, V> getPrefixedBy(K key, int offsetInBits, int lengthInBits);

  /**
   * Returns a view of this map that represents all the keys that share the
   * first <code>lengthInBits</code> bits of the given key.
   */
  SortedMap<K, V> getPrefixedByBits(K key, int lengthInBits);
}
