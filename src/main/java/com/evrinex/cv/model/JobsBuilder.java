package com.evrinex.cv.model;

import com.evrinex.cv.Constants;
import com.evrinex.cv.model.job.InvalidJobException;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.model.job.JobFactory;
import com.evrinex.framework.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a chain of jobs in which each appended job reads an output of an earlier one. Output ids
 * stay unique, ignoring case, across the chain.
 */
public class JobsBuilder {
    Jobs jobs;
    /**
     * Keys are lower-cased output ids, so 'Out1' and 'out1' count as the same output.
     */
    Map<String, Output> outs;// make the outputs unique;
    
    /**
     * The first job is added without any duplicate check; its outputs seed the map that later
     * inputs must match.
     */
    public JobsBuilder(Job job) throws InvalidJobException{
        outs  = new HashMap<String,Output>();
        jobs = new Jobs();
        jobs.addJob(job);
        collectOutput(job);
    }
    
    private void collectOutput(Job j){
        Output[] os = j.getOutputs();
        // A null output array adds nothing.
        if(os != null)
        	for (Output o : os)
        		outs.put(o.getId().toLowerCase(), o);
    }
    
    /**
     * Throws on the first output whose lower-cased id is already collected. Must run before
     * collectOutput for the same job, or the job would clash with its own outputs.
     */
    private void checkDuplidateOutput(Job j) throws InvalidJobException{
        Output[] os = j.getOutputs();
        if(os != null)
        	for (Output o : os)
        		if(outs.get(o.getId().toLowerCase()) != null)
        			throw new InvalidJobException("Duplicate output id '"+ o.getId()+"'.");
    }
    /**
     * append the job to the end of Jobs list with default time out value.
     * @param inputId            The id of an output of a previous job.
     * @param op            The operation enum.
     * @param params        The parameter map.
     * @param output    The output definition.
     * @return              This builder.
     * @throws InvalidJobException
     */
    public JobsBuilder appendJob(String inputId, Operation op, Map<Parameter,String> params, Output output)
    throws InvalidJobException {
        return appendJob(inputId, op, params, new Output[]{output}, Constants.DefaultJobTimeOut);
    }
    
    /**
     * append nextJob to Jobs list.
     * @param nextJob   the nextJob to add to Jobs.
     * @throws InvalidJobException
     */
    public JobsBuilder appendJob(Job nextJob) throws InvalidJobException{
    	
		if (nextJob == null)
			throw new IllegalArgumentException("null job object");
		// Checked before collecting; in the other order every output of nextJob would already be
		// present and count as a duplicate.
		checkDuplidateOutput(nextJob);
		collectOutput(nextJob);
		
    	// verify duplicated job in job sequence.
    	for (int i=0; i<jobs.getJobSize(); i++) {
    		Job curJob = jobs.getJob(i);
    		if (curJob.getID().equals(nextJob.getID()))
    			throw new InvalidJobException("Adding a duplicated job in job sequence.");
    	}
    	
    	jobs.addJob(nextJob);
    	return this;
    }

    /**
     * append the job to the end of Jobs list with default time out value.
     * @param inputId            The id of an output of a previous job.
     * @param op            The operation enum.
     * @param params        The parameter map.
     * @param outputs    The output definition array.
     * @return              This builder.
     * @throws InvalidJobException
     */
    public JobsBuilder appendJob(String inputId, Operation op, Map<Parameter,String> params, Output[] outputs)
    throws InvalidJobException{
    	return appendJob(inputId,op,params,outputs,Constants.DefaultJobTimeOut);
    }
    
    /**
     * append the job to the end of Jobs list.
     * @param inputId            The id of an output of a previous job.
     * @param op            The operation enum.
     * @param params        The parameter map.
     * @param outputs    The output definition array.
     * @param timeout		the job timeout.
     * @return              This builder.
     * @throws InvalidJobException
     */
    public JobsBuilder appendJob(String inputId, Operation op, Map<Parameter,String> params, Output[] outputs, long timeout)
    throws InvalidJobException{
    	// Trimmed first so surrounding spaces don't hide a known id: ' ABC ' matches an earlier
    	// output 'abc'.
    	if(!StringUtil.isEmpty(inputId))
    		inputId = inputId.trim();
        // The input must name an output already collected, so a job can only read from jobs
        // appended before it.
        if (StringUtil.isEmpty(inputId) || !outs.containsKey(inputId.toLowerCase()))
            throw new InvalidJobException("invalid input id '"+inputId+"', the id should exist in the previous job!");
        if (timeout <=0 )
        	throw new InvalidJobException("Job timeout value '"+timeout+"' is invalid, should be a positive integer.");
        // The input gets no URL; its id refers to the earlier output.
        Job newJob = JobFactory.createJob(op, new Input(inputId, null), params, outputs, timeout);

        checkDuplidateOutput(newJob);
        
        collectOutput(newJob);
        jobs.addJob(newJob);
        return this;
    }
    
    /**
     * Returns the builder's own Jobs, so later appends still change it.
     */
    public Jobs toJobs(){
        return jobs;
    }
}
