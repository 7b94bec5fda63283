/*
 * Contract that maps a job to its output and error file locations.
 */
package com.evrinex.cv.naming;

import com.evrinex.cv.model.job.Job;

public interface OutputNamingConversion
{
	public OutputFile nameOutputFile(Job job);
}
