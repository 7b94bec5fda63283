/*
 * Base validator: validate runs the subclass's validateOthers first, then requires a non-empty
 * outputs array, so operation errors are reported before output errors.
 */
package com.evrinex.cv.model.job;

public abstract class Validator {
	public void validate(Job job) throws InvalidJobException{
		this.validateOthers(job);
		JobValidateUtil.CheckOutput(job.getOutputs());
	}
	
	protected abstract void validateOthers(Job job) throws InvalidJobException;
}
