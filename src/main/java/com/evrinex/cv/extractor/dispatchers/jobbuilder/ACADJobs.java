/*
 * Job builder for CAD drawings whose operation is fixed per instance; the factory keeps one per
 * drawing extension, and each requests metadata and the standard thumbnails.
 */
package com.evrinex.cv.extractor.dispatchers.jobbuilder;

import com.evrinex.cv.model.Operation;
import com.evrinex.cv.model.job.InvalidJobException;

import org.apache.log4j.Logger;

public class ACADJobs extends CVJobBuilder
{
	static Logger LOGGER = Logger.getLogger(ACADJobs.class);
	Operation operation;

	public ACADJobs(Operation operation)
	{
		super(true, true);
		this.operation = operation;
	}
	
	public Operation getOperation(String href)throws InvalidJobException
	{
		return operation;
	}
}
