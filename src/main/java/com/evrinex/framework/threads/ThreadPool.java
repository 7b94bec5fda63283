/*
 * Fixed set of daemon WorkerThreads that take Runnables from a queue guarded by this pool's
 * monitor. assign blocks while the queue is over capacity, getAssignment blocks workers until a
 * job arrives or shutdown is set, and each wakes the other with notify. Done counts every job from
 * assign until its worker finishes it. waitTillDone polls the busy flags and the queue to find
 * when all work is complete. shutdown stops workers after their current job and interrupts any
 * that are still busy after about thirty seconds.
 */
package com.evrinex.framework.threads;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * A basic thread pool. Example use: // create a test thread pool ThreadPool tp
 * = new ThreadPool(5); // add some work for (int i = 0; i < 10; i++) {
 * tp.assign(myrunnable1); tp.assign(myrunnable2); tp.assign(myrunnable3); } //
 * wait for work to complete tp.waitTillDone();
 * 
 */
public class ThreadPool {
    // internal threads
    protected ArrayList<WorkerThread> threads = new ArrayList<WorkerThread>();

    /**
     * Pending jobs, taken from the front by getAssignment.
     */
    Collection assignments = new ArrayList(1000);

    protected Done done = new Done();

    /**
     * Read in getAssignment under the pool monitor; once it is true, an idle worker facing an
     * empty queue gets null and exits.
     */
    boolean shutdown = false;

    public ThreadPool(int size) {
        // create specified number of worker threads.
        for (int i = 0; i < size; i++) {
            WorkerThread worker = new WorkerThread(this);
            // As daemon threads, the workers do not keep the JVM alive if the pool is never shut
            // down.
            worker.setDaemon(true);
            worker.start();
            threads.add(worker);
        }
    }

    /**
     * The job is counted in Done before it is queued; if the caller is interrupted while waiting,
     * the count is undone, the job is dropped and the interrupt flag is set again.
     */
    synchronized public void assign(Runnable r) {
        done.workerBegin();
        // With 4 threads the queue can reach 5 entries; a further assign waits until a worker
        // takes one.
        while (assignments.size() > threads.size()) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                done.workerEnd();
                Thread.currentThread().interrupt();
                return;
            }
        }
        assignments.add(r);
        // notify wakes one waiter on this monitor, which may be an idle worker or another blocked
        // assign.
        notify();
    }

    public synchronized Runnable getAssignment() {
        try {
            // Is there an assignment to be done?
            while (!assignments.iterator().hasNext()) {
                if (shutdown) {
                    return null;
                }
                wait();
            }
            // take the next assignment off the queue.
            Runnable r = (Runnable) assignments.iterator().next();
            this.assignments.remove(r);
            // busy is set under the same monitor that removed the job, so waitTillDone never sees
            // a job that is neither queued nor busy.
            if (Thread.currentThread() instanceof WorkerThread)
                ((WorkerThread) Thread.currentThread()).busy = true;
            // Wakes an assign that is waiting for room in the queue.
            notify();
            return r;
        }
        catch (InterruptedException e) {
            // Decrements Done and returns null, which ends the calling worker's loop.
            done.workerEnd();
            return null;
        }
    }

    /**
     * Sets both shutdown flags and wakes idle workers so they return null, then checks the busy
     * flags once a second.
     */
    public synchronized void shutdown() {
        shutdown = true;
        for (WorkerThread thread : threads) {
            thread.shutdown(true);
        }
        this.notifyAll();
        try {
            // Up to 30 checks; once no worker is busy the remaining passes run without sleeping.
            for (int i = 0; i < 30; i++) {
                boolean busy = false;
                for (WorkerThread thread : threads) {
                    if (thread.busy) {
                        busy = true;
                        break;
                    }
                }
                if (busy) {
                    Thread.sleep(1000);
                }
            }
        }
        catch (Exception e) {
        }

        // destroy threads that are still busy
        try {
            // Workers still busy after the wait are interrupted, which stops only a job that
            // responds to interrupts.
            for (WorkerThread thread : threads) {
                if (thread.busy) {
                    thread.interrupt();
                    org.apache.log4j.Logger.getLogger(ThreadPool.class).error("Brutally destroying thread: " + thread.getName());
                }
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Called by the garbage collector: after the count is cleared, each live worker is interrupted
     * and counted in Done, then the call waits until the interrupted workers bring the count back
     * to zero.
     */
    public void finalize() {
        done.reset();

        // send each thread an interrupt and let it die.
        for (WorkerThread thread : threads) {
            if (!thread.isAlive()) {
                continue;
            }
            thread.interrupt();
            done.workerBegin();
            thread.interrupt();
        }
        
        done.waitDone();
    }

    /**
     * Polls under the pool monitor: wait(1000) releases it so workers can take jobs, and the loop
     * ends only when the queue is empty and no worker is busy.
     */
    public synchronized void waitTillDone() {
        try {
            boolean exit = true;
            do {
                exit = true;
                for (WorkerThread thread : threads) {
                    if (thread.busy) {
                        exit = false;
                        break;
                    }
                }
                if (!assignments.isEmpty())
                    exit = false;
                if (!exit)
                    this.wait(1000);
            } while (!exit);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        catch (Exception e) {
        }

    }

}
