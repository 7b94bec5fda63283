/*
 * Each pool thread loops taking jobs from its owning ThreadPool, runs them with busy set, and
 * reports each finished job to the pool's Done counter. A null from getAssignment ends the loop,
 * and after a shutdown request the thread also exits once its current job ends.
 */
package com.evrinex.framework.threads;

import org.apache.log4j.Logger;

/**
 * Carry out a worker thread assignments.
 * 
 */
class WorkerThread extends Thread {
    /**
     * Set here and by getAssignment, and read by the pool's shutdown and waitTillDone from other
     * threads.
     */
    public boolean busy;

    public ThreadPool owner;

    boolean shutdown = false;

    WorkerThread(ThreadPool o) {
        this.owner = o;
    }

    void shutdown(boolean shutdow) {
        shutdown = shutdow;
    }

    public void run() {
        Runnable target = null;

        org.apache.log4j.Logger.getLogger(WorkerThread.class).info("Starting worker thread..");
        do {
            // wait for an assignment.
            target = owner.getAssignment();
            if (target != null) {

                try {
                    busy = true;
                    target.run();
                }
                catch (Exception e) {
                    org.apache.log4j.Logger.getLogger(WorkerThread.class).error("Exception in dispatcher..", e);
                }
                // message back that we are done.
                busy = false;
                owner.done.workerEnd();
                // Checked only after a job, so an idle worker exits through the null that
                // getAssignment returns instead.
                if (shutdown)
                    break;
            }
        } while (target != null);
        org.apache.log4j.Logger.getLogger(WorkerThread.class).info("Exiting worker thread..");
    }
}
