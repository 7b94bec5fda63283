package com.evrinex.search.common.util.collection;

/**
 * {@link KeyAnalyzer} for {@link String} keys. Every character is one element of 16 bits, read from
 * its most significant bit, so the bit order agrees with {@link String#compareTo(String)}.
 */
public class StringKeyAnalyzer implements KeyAnalyzer<String> {

  private static final long serialVersionUID = 1L;

  /**
   * Bits per character.
   */
  public static final int LENGTH = Character.SIZE;

  private static final int MSB = 0x8000;

  private static int mask(int bit) {
    return MSB >>> bit;
  }

  public int bitsPerElement() {
    return LENGTH;
  }

  public int lengthInBits(String key) {
    return key != null ? key.length() * LENGTH : 0;
  }

  /**
   * Bits at or past lengthInBits, and all bits of a null key, read as 0.
   */
  public boolean isBitSet(String key, int bitIndex, int lengthInBits) {
    if (key == null || bitIndex >= lengthInBits || bitIndex >= lengthInBits(key)) {
      return false;
    }
    return (key.charAt(bitIndex / LENGTH) & mask(bitIndex % LENGTH)) != 0;
  }

  /**
   * Compares the lengthInBits bits of key that start at offsetInBits with the foundLengthInBits
   * bits of foundKey that start at foundOffsetInBits. The returned index counts from those starts;
   * the shorter range reads as 0 past its end.
   */
  public int bitIndex(String key, int offsetInBits, int lengthInBits, String foundKey,
      int foundOffsetInBits, int foundLengthInBits) {
    if (key == null) {
      return NULL_BIT_KEY;
    }
    int length = Math.max(lengthInBits, foundLengthInBits);
    for (int i = 0; i < length; i++) {
      boolean keyBit = i < lengthInBits
          && isBitSet(key, offsetInBits + i, offsetInBits + lengthInBits);
      boolean foundBit = i < foundLengthInBits
          && isBitSet(foundKey, foundOffsetInBits + i, foundOffsetInBits + foundLengthInBits);
      if (keyBit != foundBit) {
        return i;
      }
    }
    return EQUAL_BIT_KEY;
  }

  /**
   * The prefix is the bits of prefix from offsetInBits up to (not including) lengthInBits; it must
   * match the first bits of key. Whole characters are compared directly.
   */
  public boolean isPrefix(String prefix, int offsetInBits, int lengthInBits, String key) {
    int keyLength = lengthInBits(key);
    int prefixLength = lengthInBits - offsetInBits;
    if (prefixLength > keyLength) {
      return false;
    }
    if (offsetInBits % LENGTH == 0 && lengthInBits % LENGTH == 0) {
      return key.startsWith(prefix.substring(offsetInBits / LENGTH, lengthInBits / LENGTH));
    }
    for (int i = 0; i < prefixLength; i++) {
      if (isBitSet(prefix, offsetInBits + i, lengthInBits) != isBitSet(key, i, keyLength)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Orders like {@link String#compareTo(String)}, with null first.
   */
  public int compare(String o1, String o2) {
    if (o1 == null) {
      return o2 == null ? 0 : -1;
    } else if (o2 == null) {
      return 1;
    }
    return o1.compareTo(o2);
  }

  public Class<String> getKeyClass() {
    return String.class;
  }
}
