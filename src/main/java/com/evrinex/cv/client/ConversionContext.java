package com.evrinex.cv.client;

import com.evrinex.cv.model.Jobs;
import com.evrinex.cv.util.CVUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class to define the job context.
 * 
 */
@XStreamAlias("jobcontext")
public class ConversionContext
{
	/** The job-xml tag. */
	private static String XMLTag = "<jobcontext xmlns=\"urn:com-autodesk:service:job\" version=\"1.0\" encoding=\"utf-8\">";

	/** The job max for the conversion context. */
	public static int MaxJob = 10;

	/** The list of jobs inside. */
	@XStreamImplicit
	private List<Jobs> jobsList = new ArrayList<Jobs>();

	/** The xstream instance. */
	private static final XStream xstream;
	/**
	 * Parsing is limited to the default security allowances plus types in com.evrinex.cv and its
	 * subpackages.
	 */
	static
	{
		xstream = new XStream();
		xstream.autodetectAnnotations(true);
		xstream.processAnnotations(ConversionContext.class);
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "com.evrinex.cv.**" });
	}

	/**
	 * Create an empty conversion context object.
	 */
	public ConversionContext()
	{

	}

	/**
	 * Create a new conversion context with the specific job.
	 * 
	 * @param jobs
	 *            the list of jobs.
	 */
	public ConversionContext(List<Jobs> jobs)
	{
		// The given list is kept, not copied, so later changes by the caller show here. A null
		// list makes add throw.
		jobsList = jobs;
	}

	/**
	 * Create a new conversion context with one jobs.
	 * 
	 * @param jobs
	 *            the first jobs
	 */
	public ConversionContext(Jobs jobs)
	{
		jobsList.add(jobs);
	}

	/**
	 * Add one jobs to the this conversion context.
	 * 
	 * @param job
	 *            the job to add
	 * @throws Exception
	 *             if the list reach the MAX jobs.
	 */
	public void add(Jobs job) throws Exception
	{
		// MaxJob is only checked here; the constructors accept any number of jobs. With MaxJob 10,
		// the eleventh add throws.
		if (jobsList.size() < MaxJob)
		{
			jobsList.add(job);
		} else
		{
			String msg = "ConversionContext.add(Jobs): The max job number(" + MaxJob
					+ ") is achieved, refuse to add more jobs.";
			throw new Exception(msg);
		}
	}

	/**
	 * Get All Jobs.
	 * 
	 * @return all jobs that added into this conversion context.
	 */
	public List<Jobs> getAllJobs()
	{
		return jobsList;
	}

	/**
	 * Parse the job context from XML.
	 * 
	 * @param xml
	 *            the XML to parse.
	 * @return the ConversionContext it self, if it is null or empty, then will
	 *         return a new empty ConversionContext, Never return null.
	 */
	public static ConversionContext fromXML(String xml)
	{
		if (CVUtil.isNullOrEmpty(xml))
		{
			// Every null or empty input returns its own new empty instance, so jobs added to it are
			// not seen by other callers.
			return new ConversionContext();
		}
		return (ConversionContext) xstream.fromXML(xml);
	}

	/**
	 * Change the job context to xml.
	 * 
	 * @return the xml.
	 */
	public String toXML()
	{
		// Only the first plain "<jobcontext>" is replaced with the namespaced root tag, so the
		// root must be written without attributes.
		return xstream.toXML(this).replaceFirst("<jobcontext>", XMLTag);
	}
}
