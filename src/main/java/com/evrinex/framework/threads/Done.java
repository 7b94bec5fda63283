/*
 * Monitor that counts running jobs, so other threads can block until the first job starts or until
 * the count falls to zero. Workers call workerBegin and workerEnd in pairs, and each call wakes
 * every waiter through notifyAll. Both waits return quietly if the waiting thread is interrupted.
 */
package com.evrinex.framework.threads;

/**
 * Used as a counter for completed jobs.
 * 
 */
public class Done {
    // How many active _workers are there?
    private int _activeThreads;

    // have we started?
    private boolean _started;

    public synchronized void waitDone() {
        try {
            while (_activeThreads > 0) {
                wait();
            }
        }
        catch (InterruptedException e) {
        }
    }

    public synchronized void waitBegin() {
        try {
            while (!_started) {
                wait();
            }
        }
        catch (InterruptedException e) {
        }
    }
    
    public synchronized void workerBegin() {
        _activeThreads++;
        _started = true;
        notifyAll();
    }
    
    public synchronized void workerEnd() {
        _activeThreads--;
        notifyAll();
    }
    
    /**
     * Clears the count but leaves the started flag set and wakes no waiters.
     */
    public synchronized void reset() {
        _activeThreads = 0;
    }
}
