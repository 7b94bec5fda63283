package com.evrinex.search.common.util.collection;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * {@link Trie} whose entries are kept in the bit order of a {@link KeyAnalyzer}. The analyzer is
 * also the map's comparator, and it must order keys the way their bits read (as
 * {@link StringKeyAnalyzer} does); then all keys sharing a prefix sit next to each other, and the
 * key closest to any key is one of its two neighbours.
 */
public class PatriciaTrie<K, V> extends TreeMap<K, V> implements Trie<K, V> {

  private static final long serialVersionUID = 1L;

  private final KeyAnalyzer<? super K> keyAnalyzer;

  public PatriciaTrie(KeyAnalyzer<? super K> keyAnalyzer) {
    super(keyAnalyzer);
    this.keyAnalyzer = keyAnalyzer;
  }

  public KeyAnalyzer<? super K> getKeyAnalyzer() {
    return keyAnalyzer;
  }

  /**
   * Returns the entry whose key shares the most leading bits with the given key (the key itself if
   * present), or null when the trie is empty.
   */
  public Map.Entry<K, V> select(K key) {
    Map.Entry<K, V> floor = floorEntry(key);
    Map.Entry<K, V> ceiling = ceilingEntry(key);
    if (floor == null) {
      return ceiling;
    } else if (ceiling == null) {
      return floor;
    }
    return closeness(key, ceiling.getKey()) > closeness(key, floor.getKey()) ? ceiling : floor;
  }

  public K selectKey(K key) {
    Map.Entry<K, V> entry = select(key);
    return entry != null ? entry.getKey() : null;
  }

  public V selectValue(K key) {
    Map.Entry<K, V> entry = select(key);
    return entry != null ? entry.getValue() : null;
  }

  /**
   * Hands the entries to the cursor from the closest to the given key to the farthest (closeness
   * is the number of leading bits shared, ties in key order) until it exits. Returns the entry it
   * exited on, or null.
   */
  public Map.Entry<K, V> select(final K key, Cursor<? super K, ? super V> cursor) {
    List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>();
    for (Map.Entry<K, V> entry : entrySet()) {
      entries.add(new AbstractMap.SimpleImmutableEntry<K, V>(entry));
    }
    Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
      public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
        int c1 = closeness(key, e1.getKey());
        int c2 = closeness(key, e2.getKey());
        return c1 != c2 ? (c1 > c2 ? -1 : 1) : keyAnalyzer.compare(e1.getKey(), e2.getKey());
      }
    });
    for (Map.Entry<K, V> entry : entries) {
      switch (cursor.select(entry)) {
      case EXIT:
        return entry;
      case REMOVE:
        remove(entry.getKey());
        break;
      case REMOVE_AND_EXIT:
        remove(entry.getKey());
        return entry;
      default:
        break;
      }
    }
    return null;
  }

  /**
   * Hands the entries to the cursor in key order until it exits. Returns the entry it exited on,
   * or null.
   */
  public Map.Entry<K, V> traverse(Cursor<? super K, ? super V> cursor) {
    Iterator<Map.Entry<K, V>> it = entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<K, V> entry = it.next();
      switch (cursor.select(entry)) {
      case EXIT:
        return entry;
      case REMOVE:
        it.remove();
        break;
      case REMOVE_AND_EXIT:
        Map.Entry<K, V> removed = new AbstractMap.SimpleImmutableEntry<K, V>(entry);
        it.remove();
        return removed;
      default:
        break;
      }
    }
    return null;
  }

  /**
   * All entries whose key starts with the given key.
   */
  public SortedMap<K, V> getPrefixedBy(K key) {
    return getPrefixedBy(key, 0, keyAnalyzer.lengthInBits(key));
  }

  /**
   * All entries whose key starts with the first lengthInBits bits of the given key.
   */
  public SortedMap<K, V> getPrefixedBy(K key, int lengthInBits) {
    return getPrefixedBy(key, 0, lengthInBits);
  }

  /**
   * All entries whose key starts with the lengthInBits bits of the given key that begin at
   * offsetInBits. The result is a view of the block of matching keys present when it is called,
   * or an empty map when there are none.
   */
  public SortedMap<K, V> getPrefixedBy(K key, int offsetInBits, int lengthInBits) {
    int end = offsetInBits + lengthInBits;
    K first = null;
    K last = null;
    if (offsetInBits == 0) {
      // The key lies inside the block of keys it prefixes, so the block touches one of its
      // neighbours.
      K k = ceilingKey(key);
      if (k == null || !keyAnalyzer.isPrefix(key, 0, end, k)) {
        k = floorKey(key);
      }
      if (k != null && keyAnalyzer.isPrefix(key, 0, end, k)) {
        first = k;
        last = k;
        for (K lower = lowerKey(k); lower != null && keyAnalyzer.isPrefix(key, 0, end, lower); lower = lowerKey(lower)) {
          first = lower;
        }
        for (K higher = higherKey(k); higher != null && keyAnalyzer.isPrefix(key, 0, end, higher); higher = higherKey(higher)) {
          last = higher;
        }
      }
    } else {
      for (K k : keySet()) {
        if (keyAnalyzer.isPrefix(key, offsetInBits, end, k)) {
          if (first == null) {
            first = k;
          }
          last = k;
        } else if (first != null) {
          break;
        }
      }
    }
    if (first == null) {
      return new TreeMap<K, V>(comparator());
    }
    return subMap(first, true, last, true);
  }

  /**
   * All entries whose key starts with the first lengthInBits bits of the given key.
   */
  public SortedMap<K, V> getPrefixedByBits(K key, int lengthInBits) {
    return getPrefixedBy(key, 0, lengthInBits);
  }

  /**
   * Number of leading bits the two keys share; the largest value when they are equal.
   */
  private int closeness(K key, K other) {
    int index = keyAnalyzer.bitIndex(key, 0, keyAnalyzer.lengthInBits(key),
        other, 0, keyAnalyzer.lengthInBits(other));
    if (index == KeyAnalyzer.EQUAL_BIT_KEY) {
      return Integer.MAX_VALUE;
    }
    return index < 0 ? 0 : index;
  }
}
