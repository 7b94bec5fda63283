/*
 * Value object returned by naming: output type, output URLs keyed by output id, and the error file
 * URL. The single-URL constructor stores its URL under an empty id, so the no-argument
 * getOutputFileUrl finds it without knowing an id.
 */
package com.evrinex.cv.naming;

import com.evrinex.cv.Constants;
import com.evrinex.cv.model.Output;

import java.util.HashMap;
import java.util.Map;

public class OutputFile
{
	Output.Type type;
	Map<String, String> outputFiles = new HashMap<String, String>();
	String outputErrorFile;

	/**
	 * Keeps the caller's map object itself rather than copying it.
	 */
	public OutputFile(Output.Type type, Map<String, String> outputFiles, String errorFile)
	{
		this.type = type;
		this.outputFiles = outputFiles;
		this.outputErrorFile = errorFile;
	}

	public OutputFile(Output.Type type, String outputFile, String errorFile)
	{
		this.type = type;
		this.outputFiles.put("",outputFile);
		this.outputErrorFile = errorFile;
	}
	
	public Output.Type getOutputType()
	{
		return type;
	}

	public String getOutputFileUrl(String outputID)
	{
		return outputFiles.get(outputID);
	}

	public String getOutputFileUrl()
	{
		// return the only one if exactly one exists
		if (outputFiles.size() == 1)
		{
			// Returns a value only when exactly one entry exists; zero or several entries give
			// null.
			return outputFiles.get(outputFiles.keySet().iterator().next());
		}
		return null;
	}

	public String getOutputErrorFileUrl()
	{
		return outputErrorFile;
	}

	/**
	 * The same constant for every instance, whatever the error URL is.
	 */
	public String getOutputErrorFileId()
	{
		return Constants.ErrorOutputId;
	}

}
