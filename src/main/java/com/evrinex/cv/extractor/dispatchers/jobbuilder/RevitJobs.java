/*
 * Job builder for Revit files that always requests the Revit2PNG operation, with metadata and the
 * standard thumbnail pair.
 */
package com.evrinex.cv.extractor.dispatchers.jobbuilder;

import com.evrinex.cv.model.Operation;
import com.evrinex.cv.model.job.InvalidJobException;

public class RevitJobs extends CVJobBuilder
{
	public RevitJobs(){
		super(true, true);
	}

	public Operation getOperation(String href)throws InvalidJobException
	{
		return Operation.Revit2PNG;
	}	
}
