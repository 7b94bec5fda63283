/*
 * Hands out one RWLock per file name, kept in an LRU cache of up to 20000 entries, and acquires it
 * for reading or writing before returning it; the caller later passes it to releaseLock. Lookups
 * read the cache under the class lock. A miss goes to createNewLock, which checks again under the
 * same lock, so concurrent first requests for a name get the same instance.
 */
package com.evrinex.framework.threads;

import com.evrinex.framework.cache.CacheFactory;
import com.evrinex.framework.cache.CacheReplacementLRU;
import com.evrinex.framework.cache.ICache;

public class FileReadWriteLock {
    static ICache locks = CacheFactory.create(new CacheReplacementLRU(), 20000);

    static synchronized RWLock createNewLock(String filename) {
        RWLock lock = (RWLock) locks.get(filename);
        if (lock == null) {
            lock = new RWLock(filename);
            locks.set(filename, lock);
        }
        
        return lock;
    }

    public static RWLock getReadLock(String filename) {
        RWLock lock = null;
        synchronized (FileReadWriteLock.class) {
            lock = (RWLock) locks.get(filename);
        }
        if (lock == null) {
            lock = createNewLock(filename);
        }
        // The lock is acquired outside the class lock, so a thread blocked on one file does not
        // hold up lookups for other files.
        lock.getReadLock();
        return lock;
    }

    public static RWLock getWriteLock(String filename) {
        RWLock lock = null;

        synchronized (FileReadWriteLock.class) {
            lock = (RWLock) locks.get(filename);
        }
        if (lock == null) {
            lock = createNewLock(filename);
        }
        lock.getWriteLock();
        return lock;
    }

    public static void releaseLock(RWLock lock) {
        if (lock != null) {
            lock.releaseLock();
        }
    }
}
