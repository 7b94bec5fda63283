package com.evrinex.seek.common.transaction.enums;

public interface JobStatus
{
    public final int UNKNOWN = 0;
    public final int NOT_STARTED = 1;
    
    // job has started when a new transaction has started
    public final int STARTED = 1 << 1;  // 1...0
    
    // job in progress when a job has started and a task has been queued 
    public final int IN_PROGRESS = 1 << 2;  // 1..00
    
    // job done when the last task is complete
    public final int DONE = 1 << 3;  // 1.000
    /**
     * CANCELED, FAILED and SUCCESSFUL all contain the DONE bit, so status & DONE is nonzero for
     * each; e.g. FAILED = 8 + 32 = 40.
     */
    public final int CANCELED = DONE + (1 << 4);
    
    public final int FAILED = DONE + (1 << 5);
    public final int SUCCESSFUL = DONE + (1 << 6);
}
