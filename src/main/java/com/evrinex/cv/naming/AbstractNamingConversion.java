/*
 * Works out where a conversion job writes its output and its error file, and asks the subclass to
 * build a name only when the job supplies none. nameOutputFile takes the first output's URL and an
 * error URL. The error URL is derived from the output folder for S3 folder outputs, or otherwise
 * found by output id. Subclass builders fill only the values still null, and the result is wrapped
 * with the type from getOuputType. getOutputFormat picks an extension from the injected operation
 * map, the job's OutputFormat parameter or the input file name.
 */
package com.evrinex.cv.naming;

import com.evrinex.cv.Constants;
import com.evrinex.cv.model.Operation;
import com.evrinex.cv.model.Output;
import com.evrinex.cv.model.Parameter;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.util.CVUtil;
import com.evrinex.framework.util.IOUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractNamingConversion implements OutputNamingConversion
{
	/**
	 * Keyed by the operation's enum name. The constructor replaces this empty map with the
	 * caller's map object, so later changes to that map are seen here.
	 */
	protected Map<String, String> op2Ext = new HashMap<String, String>();
	private static final Logger LOGGER = Logger
			.getLogger(AbstractNamingConversion.class);

	AbstractNamingConversion(Map<String, String> cmd2ext)
	{
		op2Ext = cmd2ext;
	}

	/**
	 * Reads only the first output. Returns null when the job has no outputs, which lets
	 * nameOutputFile fall back to buildOutputFileName.
	 */
	private String getOutputFileUrlFromJob(Job job)
	{
		Output[] outs = job.getOutputs();
		if (null == outs || outs.length == 0)
		{
			return null;
		}
		return outs[0].getOutputURL();
	}

	/**
	 * For S3 folder outputs the error file goes inside the output folder, named after the input's
	 * extracted file name plus ".err". Otherwise the first output whose id equals
	 * Constants.ErrorOutputId, ignoring case, supplies the URL. Null means the subclass builds the
	 * name.
	 */
	private String getErrorFileUrlFromJob(Job job)
	{
		if (getOuputType(job) == Output.Type.S3FolderURL)
		{
			return getOutputFileUrlFromJob(job) + "/"
					+ IOUtils.extractFilename(job.getInputURL()) + ".err";
		}

		Output[] outs = job.getOutputs();
		if (null == outs || outs.length == 0)
		{
			return null;
		}

		for (Output o : outs)
		{
			if (o.getId().equalsIgnoreCase(Constants.ErrorOutputId))
			{
				return o.getOutputURL();
			}
		}

		return null;
	}

	/**
	 * Job-supplied URLs always win; the abstract builders run only for values still null.
	 */
	public OutputFile nameOutputFile(Job job)
	{
		String output = getOutputFileUrlFromJob(job);
		String error = getErrorFileUrlFromJob(job);

		if (null == output)
		{
			output = buildOutputFileName(job);
		}

		if (null == error)
		{
			error = buildErrorFileName(job);
		}

		return new OutputFile(getOuputType(job), output, error);
	}

	/**
	 * Precedence: an explicit non-Default type on the first output, then a ".zip" input, then the
	 * per-operation table. An operation missing from the table ends in the exception below.
	 */
	protected Output.Type getOuputType(Job job)
	{
		Output[] outs = job.getOutputs();
		if (outs != null && outs.length > 0)
		{
			Output.Type t = outs[0].getType();
			if (t != null && t != Output.Type.Default)
				return t;
		}

		// if the input is a zip file , it OUTPUT type should always be zip
		if (job.getInputURL().endsWith(".zip"))
		{
			return Output.Type.S3ZipURL;
		}

		switch (job.getOperation())
		{
		case GeneralContentExtract:
		case Revit2PNG:
		case Image2Thumb:
		case GenerateThumnail:
		case DWG2PNG:
		case DWF2PNG:
			return Output.Type.S3FolderURL;

		case Revit2DWF:
		case DWF2BMP:
			return Output.Type.S3ZipURL;

		case DWG2DWF:
		case Resize:
		case Convert:
			return Output.Type.S3FileURL;

		}

		throw new RuntimeException(
				"Can not get the output type for this operation:"
						+ job.getOperation());
	}

	/**
	 * Later rules override earlier ones. Resize always takes the input URL's extension, and
	 * GeneralContentExtract the real file name's extension, whatever the map or the parameter
	 * said.
	 */
	public String getOutputFormat(Job job)
	{
		String outputFormatName = "";
		if (op2Ext.containsKey(job.getOperation().name()))
		{
			outputFormatName = op2Ext.get(job.getOperation().name());
		}

		// The OutputFormat parameter is consulted only when the map gave nothing or an empty
		// value.
		if (CVUtil.isNullOrEmpty(outputFormatName)
				&& job.getParameter(Parameter.OutputFormat) != null)
		{
			outputFormatName = job.getParameter(Parameter.OutputFormat);
		}

		if (job.getOperation() == Operation.Resize)
		{
			outputFormatName = IOUtils.getFileExtension(job.getInputURL(), "");
		}
		
		if (job.getOperation() == Operation.GeneralContentExtract)
		{
			String filename = "";
			try
			{
				filename = IOUtils.getRealFileName(job.getInputURL());
			} catch (IOException e)
			{
				// On failure filename stays empty, so the extension is taken from an empty name.
				LOGGER.error(e);
			}
			outputFormatName = IOUtils.getFileExtension(filename, "");
		}
		return outputFormatName;
	}

	protected abstract String buildErrorFileName(Job job);

	protected abstract String buildOutputFileName(Job job);
}
