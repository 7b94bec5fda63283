/*
 * Validates DWG2DWF jobs, which need an input and take no parameters at all.
 */
package com.evrinex.cv.model.job;

public class DWG2DWFValidator extends Validator {
	@Override
	protected void validateOthers(Job job) throws InvalidJobException {
		JobValidateUtil.CheckInput(job.input);
		JobValidateUtil.CheckParameterSize(job.parameters, 0);
	}
}
