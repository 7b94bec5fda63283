package com.evrinex.framework.threads;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A named, reentrant read/write lock. Many threads may hold the read lock at once; the write lock
 * is exclusive. Every getReadLock or getWriteLock call must be matched by one releaseLock call
 * from the same thread.
 */
public class RWLock {

	private final String name;
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public RWLock(String name) {
		this.name = name;
	}

	/**
	 * Blocks until the read lock is held.
	 */
	public void getReadLock() {
		lock.readLock().lock();
	}

	/**
	 * Blocks until the write lock is held. A thread holding only the read lock must release it
	 * first, or it waits forever.
	 */
	public void getWriteLock() {
		lock.writeLock().lock();
	}

	/**
	 * Releases one hold of the lock the current thread has: the write lock if it holds it, else
	 * the read lock. Does nothing when the thread holds neither.
	 */
	public void releaseLock() {
		if (lock.isWriteLockedByCurrentThread()) {
			lock.writeLock().unlock();
		} else if (lock.getReadHoldCount() > 0) {
			lock.readLock().unlock();
		}
	}

	@Override
	public String toString() {
		return "RWLock[" + name + "]";
	}
}
