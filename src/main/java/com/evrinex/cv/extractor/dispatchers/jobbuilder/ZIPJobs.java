/*
 * Job builder for zip archives that always requests the ZIP2PNG operation, with metadata and the
 * standard thumbnail pair.
 */
package com.evrinex.cv.extractor.dispatchers.jobbuilder;

import com.evrinex.cv.model.Operation;
import com.evrinex.cv.model.job.InvalidJobException;

public class ZIPJobs extends CVJobBuilder
{
	public ZIPJobs(){
		super(true, true);
	}

	public Operation getOperation(String href)throws InvalidJobException
	{
		return Operation.ZIP2PNG;
	}	
}
