package com.evrinex.cv.naming;

import com.evrinex.cv.convertor.FileManager;
import com.evrinex.cv.model.Operation;
import com.evrinex.cv.model.Output;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.util.S3Util;
import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.util.EncodingUtil;
import com.evrinex.framework.util.PropertiesManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class PubUrlNameConvention extends AbstractNamingConversion
{
	private static final Logger LOGGER = Logger
			.getLogger(PubUrlNameConvention.class);
	private static String UploadDirectory = PropertiesManager.getProperties()
			.getProperty("com.evrinex.cv.upload.dir", "data/conversion");

	private static String UploadBucket = PropertiesManager.getProperties().getProperty("com.evrinex.bucket");

	private static String ErrorMsgDirectory = PropertiesManager
			.getProperties().getProperty("com.evrinex.cv.error.dir", "message");

	/**
	 * Static fields initialise in declaration order, so UploadBucket must stay above this line. A
	 * missing bucket property concatenates as the text "null".
	 */
	private static String UploadSite = "http://" + UploadBucket
			+ "." + PropertiesManager.getProperties().getProperty("com.evrinex.aws.s3.url", "s3.amazonaws.com");

	private static String UploadConversionFileHeader = UploadSite + "/"
			+ UploadDirectory + "/";

	private static String UploadErrorFileHeader = UploadSite + "/"
			+ ErrorMsgDirectory + "/";

	public PubUrlNameConvention(Map<String, String> cmd2ext)
	{
		super(cmd2ext);
	}

	@Override
	protected String buildOutputFileName(Job job)
	{
		return getUploadFileURL(job, getOuputType(job));
	}

	@Override
	protected String buildErrorFileName(Job job)
	{
		// For example, job id 42 gives the error header followed by "42.err".
		StringBuilder builder = new StringBuilder(UploadErrorFileHeader);
		builder.append(job.getID()).append(".err");
		return builder.toString();
	}

	private String getUploadFileURL(Job job, Output.Type type)
	{
		// Folder types reuse the first output's URL unchanged, with no hashing.
		if (type == Output.Type.S3FolderURL || type == Output.Type.LocalFolder)
		{
			return job.getOutputs()[0].getOutputURL();
		}

		Operation operation = job.getOperation();
		String input = job.getInputURL();

		// in case of s3 , only need to keep the real key
		if (type.name().contains("S3"))
		{
			input = S3Util.url2Path(input);
		}
		String outputID = job.getOutputs()[0].getId();

		StringBuilder builder = new StringBuilder();
		// Local types get no URL header, so the name starts with the folder alone.
		if (type.name().contains("S3"))
		{
			builder.append(UploadConversionFileHeader);
		}

		try
		{
			// Deterministic: the same operation, input and output id always hash to the same name,
			// so a rerun of a job lands at the same location.
			String fileName = EncodingUtil.encode(operation + input + outputID,
					EncodingUtil.ALGO.MD5);

			String folder = FileManager.buildFolder(fileName);
			builder.append(folder).append(fileName);
			String outputFormat = getOutputFormat(job);

			// File types append the output format, e.g. ".png". Zip types append ".zip". Any other
			// type is logged and null is returned.
			if (type == Output.Type.LocalFile || type == Output.Type.S3FileURL)
			{
				return builder.append("." + outputFormat).toString();
			} else if (type == Output.Type.S3ZipURL
					|| type == Output.Type.LocalZip)
			{
				return builder.toString() + ".zip";
			}

			LOGGER.error("Invalid output type '" + type + "' in job : "
					+ job.toXML());
			return null;
		} catch (EncodingException e)
		{
			LOGGER.error(e);
			return null;
		}

	}

	/**
	 * Appends the current time as year/month/day/hour/minute/ path segments.
	 */
	private StringBuilder appendDate(StringBuilder builder)
	{
		Date date = new Date();
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy/MM/dd/HH/mm/");

		builder.append(dateFormater.format(date));

		return builder;
	}
}
