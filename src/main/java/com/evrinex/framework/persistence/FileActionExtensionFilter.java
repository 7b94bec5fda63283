/*
 * Keeps an S3Object only when its key ends with the given suffix, such as ".dwg", matching case
 * exactly; any other object becomes null.
 */
package com.evrinex.framework.persistence;

import org.jets3t.service.model.S3Object;

public class FileActionExtensionFilter implements IFileActionFilter {

	String filter;
	
	public FileActionExtensionFilter(String filter){
		this.filter = filter;
	}
	
	public S3Object filter(S3Object object) 
	{
		if (object.getKey().endsWith(filter))
			return object;
		
		return null;
	}
}
