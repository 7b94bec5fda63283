/*
 * Walks a Jobs list in order and links the jobs together. Outputs reported through pushJobResult
 * are kept by lower-cased id. popJob hands back the next job, and when that job's input URL is
 * null and its input id matches a collected output, it hands back a copy with that output's URL
 * instead. pushJobResult for one job must therefore come before popJob of any job that reads its
 * output, and reset rewinds the cursor but keeps the collected outputs.
 */
package com.evrinex.cv.model.job;

import com.evrinex.cv.model.JobResult;
import com.evrinex.cv.model.Jobs;
import com.evrinex.cv.model.Output;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StackableJobs extends Jobs {
    /**
     * Starts at -1 so the first popJob returns index 0; it keeps growing past the end, where
     * popJob returns null.
     */
    int cur = -1;
    Map<String, Output> outputCollector = new HashMap<String, Output>();

    public StackableJobs(Jobs jobs) {
        for (int i = 0; i < jobs.getJobSize(); i++) {
            this.addJob(jobs.getJob(i));
        }
    }

    public Job popJob() {
        cur++;
        if (cur < this.jobList.size()) {
            return decorateInput(this.jobList.get(cur));
        } else {
            return null;
        }
    }
    
    public void pushJobResult(JobResult result) {
        List<Output> outputs = result.getOuputList();
        for (Output o : outputs) {
            // Keys are lower-cased, so output "Thumb1" is found by input id "thumb1"; a later
            // output with the same id replaces the earlier one.
            outputCollector.put(o.getId().toLowerCase(), o);
        }
    }

    public void reset() {
        this.cur = -1;
    }

    private Job decorateInput(Job popingJob) {
        // Only jobs without an input URL are rewritten; if no output matches, the job is returned
        // unchanged with its null URL.
        if (popingJob.getInputURL() == null) {
            Output o = this.outputCollector.get(popingJob.getInput().getId().toLowerCase());
            if (o != null) {
                try {
                    return popingJob.replaceInputURL(o.getOutputURL());
                } catch (InvalidJobException e) {
                    // The unchecked rethrow keeps InvalidJobException out of popJob's signature.
                    throw new IllegalStateException(e);
                }
            }
        }

        return popingJob;
    }

}
