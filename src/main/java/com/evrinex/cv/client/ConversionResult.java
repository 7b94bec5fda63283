package com.evrinex.cv.client;

import com.evrinex.cv.model.JobResult;
import com.evrinex.cv.model.JobsResult;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * The class to contain the conversion result.
 * 
 */
@XStreamAlias("ConversionResult")
public class ConversionResult
{
	/** The list of jobs results. */
	@XStreamImplicit
	private List<JobsResult> jobsResults = new ArrayList<JobsResult>();

	/** The prefix tag for the job xml. */
	private static String XMLTag = "<ConversionResult xmlns=\"urn:com-autodesk:service:job\" version=\"1.0\" encoding=\"utf-8\">";

	/** The xstream to control the process of convert to xml and parse xml. */
	private static XStream xstream;
	/**
	 * Annotations for every result class are processed up front so the aliases apply when parsing,
	 * not only after a toXML call.
	 */
	static
	{
		xstream = new XStream();
		xstream.autodetectAnnotations(true);
		xstream.processAnnotations(JobResult.class);
		xstream.processAnnotations(JobsResult.class);
		xstream.processAnnotations(ConversionResult.class);
		// Parsing is limited to the default security allowances plus types in com.evrinex.cv and
		// its subpackages.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "com.evrinex.cv.**" });
	}

	/**
	 * Construct an empty list of jobs results.
	 */
	public ConversionResult()
	{

	}

	/**
	 * Construct the list from a list of jobs results.
	 * 
	 * @param results
	 *            the jobs results to add.
	 */
	public ConversionResult(List<JobsResult> results)
	{
		// The given list is kept, not copied. A null list makes add throw.
		jobsResults = results;
	}

	/**
	 * Add one jobs result to this jobs results.
	 * 
	 * @param jobResult
	 *            the jobs result to add.
	 */
	public void add(JobsResult jobResult)
	{
		jobsResults.add(jobResult);
	}

	/**
	 * Convert this ConversionResult object to xml.
	 * 
	 * @return the xml format.
	 */
	public String toXML()
	{
		// Only the first plain "<ConversionResult>" is replaced with the namespaced root tag.
		return xstream.toXML(this).replaceFirst("<ConversionResult>", XMLTag);
	}

	/**
	 * Parse a ConversionResult object from xml.
	 * 
	 * @param xml
	 *            the xml to parse.
	 * @return the ConversionResult object.
	 */
	public static ConversionResult fromXML(String xml)
	{
		// Unlike ConversionContext.fromXML, null or empty input goes straight to XStream. XML
		// holding another allowed root type fails the cast with ClassCastException.
		return (ConversionResult) xstream.fromXML(xml);
	}

	/**
	 * Get a list of JobsResult.
	 * 
	 * @return the jobsResults that added into this ConversionResult object.
	 */
	public List<JobsResult> getJobsResults()
	{
		return jobsResults;
	}
}
