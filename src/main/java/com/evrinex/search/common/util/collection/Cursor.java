package com.evrinex.search.common.util.collection;

import java.util.Map;

/**
 * Cursors are called by a {@link Trie} structure as it iterates over its
 * elements, passing each element to the currently active {@link Cursor}.
 * <p>
 * The cursor acts as a visitor and returns a {@link Decision} from
 * {@link #select(java.util.Map.Entry)} that tells the trie whether to
 * continue, remove the entry or exit the iteration.
 * <p>
 * Any exception thrown by the {@link Cursor} bubbles up to the end of the
 * iteration.
 * 
 */
public interface Cursor<K, V> {

  /**
   * EXIT and REMOVE_AND_EXIT end the walk after the current entry, and CONTINUE and REMOVE move on
   * to the next one. A cursor that never returns an exiting decision therefore sees every entry,
   * and select(...) is called once per entry visited.
   */
  public enum Decision {

    /*
     * Ends the iteration and returns a result.
     */
    EXIT,

    /*
     * Continues the iteration if there's elements left to iterate over
     */
    CONTINUE,

    /*
     * Iff it supports remove(), then the entry is removed
     * and the iteration is continued
     */
    REMOVE,

    /*
     * Iff it supports remove(), then the entry is removed
     * and the iteration is exited.
     */
    REMOVE_AND_EXIT
  }

  /**
   * Is called for every {@link java.util.Map.Entry} that is iterated by the {@link Trie}.
   * <p>
   * The {@link Cursor} uses the return value to decide whether to continue the
   * traversal or to exit the traversal.
   */
  Decision select(Map.Entry<? extends K, ? extends V> entry);
}
