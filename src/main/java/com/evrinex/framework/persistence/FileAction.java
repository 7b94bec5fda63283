/*
 * Base for per-file callbacks: applyFilter lets an optional filter keep, replace or drop (null) an
 * S3Object, and calls execute only on a non-null result.
 */
package com.evrinex.framework.persistence;

import org.jets3t.service.model.S3Object;

public abstract class FileAction {

	IFileActionFilter filter;
	
	public FileAction()
	{
	}
	
	public FileAction(IFileActionFilter filter)
	{
		this.filter = filter;
	}
	
	void applyFilter(S3Object object)
	{
		if (filter != null)
			object = filter.filter(object);
		
		if (object != null)
			execute(object);
	}
	
	/**
	 * execute on the file data
	 * @param object
	 */
	public abstract void execute(S3Object object);
}
