package com.evrinex.search.common.util.collection;

import java.io.Serializable;
import java.util.Comparator;

/**
 * The {@link KeyAnalyzer} is responsible for extracting individual bits out of
 * the keys to perform successful equality and distance tests. The methods are
 * used heavily in the Patricia Trie, so the implementation should be as lean as
 * possible.
 * <p>
 * This class is important for the Trie to work.
 * 
 */
public interface KeyAnalyzer<K> extends Comparator<K>, Serializable {

  /**
   * Returned by {@link #bitIndex(Object, int, int, Object, int, int)} if the
   * key is a null key.
   */
  int NULL_BIT_KEY = -1;

  /**
   * Returned by {@link #bitIndex(Object, int, int, Object, int, int)} if the
   * two keys are equal.
   */
  int EQUAL_BIT_KEY = -2;

  /**
   * Returns the length of the key in bits.
   */
  int lengthInBits(K key);

  /**
   * Returns true if the bit at index <code>bitIndex</code> of the key is set,
   * given the key's length in bits.
   */
  boolean isBitSet(K key, int bitIndex, int lengthInBits);

  /**
   * Returns the n-th different bit between <em>key</em> and <em>found</em>.
   * <ul>
   * <li> if the <em>key</em> is a null key, it returns {@link #NULL_BIT_KEY}
   * </li>
   * <li> if the two keys are equal, it returns {@link #EQUAL_BIT_KEY} </li>
   * </ul>
   * <p>
   * Note: The actual implementation should do the following:
   * <p>
   * <code>
   * <pre>
   * int length = Math.max(lengthInBits(k),lengthInBits(key));
   * for(int i = 0; i &lt; length; i++) {
   *     if(isBitSet(k,i,lengthInBits(k)) != isBitSet(key,i,lengthInBits(key)) {
   *         return i;
   *     }
   * } return KeyAnalyzer.EQUAL_BIT_KEY;
   * </pre>
   * </code>
   */
  int bitIndex(K key, int offsetInBits, int lengthInBits, K foundKey,
      int foundOffsetInBits, int foundLengthInBits);

  /**
   * Returns the number of bits per element in the key. This is only useful for
   * variable-sized Trie. For example, the number of bits in a character or byte.
   */
  int bitsPerElement();

  /**
   * Returns true if the given <em>prefix</em> is a prefix of the given key.
   * For example, the "Ham" is a prefix for "Hammer".
   * <p>
   * Note: The actual implementation should do the following:
   * <p>
   * <code>
   * <pre>
   *  boolean isPrefix(Object prefix, int offset, int length, Object key) {
   *      int keyLength = lengthInBits(key);
   *      int prefixLength = length - offset;
   *      if(prefixLength > keyLength)
   *          return false;
   *
   *      for(int i = 0; i &lt; prefixLength; i++) {
   *          boolean bitPrefix = isBitSet(prefix,offset+i,length);
   *          boolean bitKey = isBitSet(key,i,keyLength);
   *          if(bitPrefix != bitKey)
   *              return false;
   *      }
   *      return true;
   *  }
   * </pre>
   * </code>
   * <p>
   * Note: The behavior is undefined if the <em>prefix</em> is null.
   */
  boolean isPrefix(K prefix, int offsetInBit, int lengthInBits, K key);

  /**
   * Returns the runtime Class of K. The generic type K is erased, so the comparator and bit
   * methods alone cannot tell callers which key type this analyzer accepts. Callers can use the
   * returned class to check or cast keys.
   */
  Class<K> getKeyClass();
}
