/*
 * Accepts a conversion request whose job XML arrives as a request parameter, sends each parsed
 * Jobs group to one dispatcher topic chosen from the operations it contains, and answers with XML
 * that says where each job's outputs and error file will be found. doGet parses the request
 * through getAllJobs, picks a topic by testing the contains* predicates in a fixed priority order,
 * sends the message, and then calls buildJobResult with the shared static namingConversion to work
 * out the result locations. The response is built from the naming rules, not from any reply by the
 * dispatcher. doPost hands every request to doGet.
 */
package com.evrinex.cv.site;

import com.evrinex.cv.Constants;
import com.evrinex.cv.client.ConversionContext;
import com.evrinex.cv.client.ConversionResult;
import com.evrinex.cv.dispatcher.DispatcherConstants;
import com.evrinex.cv.model.JobResult;
import com.evrinex.cv.model.Jobs;
import com.evrinex.cv.model.JobsResult;
import com.evrinex.cv.model.Operation;
import com.evrinex.cv.model.Output;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.model.job.StackableJobs;
import com.evrinex.cv.naming.OutputFile;
import com.evrinex.cv.naming.OutputNamingConversion;
import com.evrinex.framework.Initializer;
import com.evrinex.framework.InitializerException;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.spring.Spring;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet that dispatches conversion jobs and returns the expected job results.
 */
public class ConversionServiceServlet extends HttpServlet {
	private static Logger LOGGER = Logger.getLogger(ConversionServiceServlet.class);
	
	/**
	 * Set once by the static block below and shared by every request; it stays null when the
	 * initializer or the bean lookup throws.
	 */
	static OutputNamingConversion namingConversion = null;
	static{
		try {
			// Runs before the bean lookup; an InitializerException from either call is only
			// logged, so the class still loads.
			Initializer.init();
			namingConversion = (OutputNamingConversion) Spring.getBean("namingConversion");
		} catch (InitializerException e) {
			LOGGER.error("fail to get bean 'namingConversion' from spring", e);
		} 
	}
	
	public ConversionServiceServlet() {
        super();
    }

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		try {
			List<Jobs> allJobs = getAllJobs(request);
			// A null or empty list is turned into an exception so that the catch block below
			// answers with a 500 whose message is "jobs is empty".
			if(null == allJobs || allJobs.size() == 0){
				LOGGER.error("Get Empty jobs from xml '" + request.getParameter("xml"));
				throw new Exception("jobs is empty");
			}
			
			ConversionResult cvResult = new ConversionResult();
			LOGGER.info("Receive the conversion request, jobs number '" + allJobs.size() + "'.");
			for (Jobs oneJobs : allJobs) {
				// parse the job to be conversion type
				Message msg = null;
				// The order of the checks decides the topic when a group mixes operations: a group
				// holding both DWG2PNG and ZIP2PNG goes to the ACAD topic. Anything the four
				// predicates don't match goes to the image topic.
				if (containsRevitJob(oneJobs)) {
					msg = new Message(DispatcherConstants.Topic_Revit, oneJobs.toXML());
				} else if (containsAcadJob(oneJobs)) {
					msg = new Message(DispatcherConstants.Topic_ACAD, oneJobs.toXML());
				} else if (containsGeneralContentExtractJob(oneJobs)) {
					msg = new Message(DispatcherConstants.Topic_GeneralContentExtract, oneJobs.toXML());
				}else if(containsZIPJob(oneJobs)){
					msg = new Message(DispatcherConstants.Topic_ZIPExtract, oneJobs.toXML());
				} else {
					msg = new Message(DispatcherConstants.Topic_Image, oneJobs.toXML());
				}
				LOGGER.info("Sending jobs to dispatcher - " + msg.getTopic() + ":\r\n" +
						oneJobs.toXML());
				msg.send();
				// The result is built after the send, from the job definitions and the naming
				// conversion alone.
				JobsResult result = buildJobResult(namingConversion, oneJobs);
				cvResult.add(result);
				LOGGER.info("Build the job result:\r\n" + result.toXML());
			}
			LOGGER.info("All jobs send over and jobs result build over.");
			response.setContentType("text/xml");
			// The XML is encoded as UTF-8 to match the text/xml content type set just above.
			response.getOutputStream().write(cvResult.toXML().getBytes("utf-8"));
			response.getOutputStream().flush();
		} catch (Throwable e) {
			LOGGER.error(e);
			try {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			} catch (IOException e1) {
				LOGGER.error(e1);
			}
		}
	}
	

	private boolean containsGeneralContentExtractJob(Jobs oneJobs) {
		for (int i = 0; i < oneJobs.getJobSize(); i++) {
			Job job = oneJobs.getJob(i);
			if (job.getOperation() == Operation.GeneralContentExtract) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Each contains* predicate scans the group in order and returns true at the first matching
	 * operation; an empty group matches none of them.
	 */
	private boolean containsRevitJob(Jobs oneJobs) {
		for (int i = 0; i < oneJobs.getJobSize(); i++) {
			Job job = oneJobs.getJob(i);
			if (job.getOperation() == Operation.Revit2DWF ||
					job.getOperation() == Operation.Revit2PNG) {
				return true;
			}
		}
		return false;
	}
	
	private boolean containsAcadJob(Jobs oneJobs) {
		for (int i = 0; i < oneJobs.getJobSize(); i++) {
			Job job = oneJobs.getJob(i);
			if (job.getOperation() == Operation.DWG2DWF ||
					job.getOperation() == Operation.DWG2PNG ||
					job.getOperation() == Operation.DWF2BMP ||
					job.getOperation() == Operation.DWF2PNG) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * If the jobs contains zip eg. zip2image.
	 */
	private boolean containsZIPJob(Jobs oneJobs){
		for (int i = 0; i < oneJobs.getJobSize(); i++) {
			Job job = oneJobs.getJob(i);
			if (job.getOperation() == Operation.ZIP2PNG){
				return true;
			}
		}
		return false;
	}

	/**
	 * Build and return the job result object for client to get the conversion result.
	 * single job input, split into several jobs with only 1 output,
	 * and output with both out put and log output.
	 */
	static JobsResult buildJobResult(OutputNamingConversion namingConversion, Jobs jobs) {
		StackableJobs stackingJobs = new StackableJobs(jobs);
		JobsResult results = new JobsResult();
		// Each result is pushed back into the stack before the next pop, so the stack holds the
		// results of earlier jobs while later ones are popped.
		for (Job processedJob = stackingJobs.popJob(); processedJob != null; processedJob = stackingJobs.popJob()) {
			Output[] allOutsInJob = processedJob.getOutputs();
			for (Output outInJob : allOutsInJob) {
				// just copy the id as output's id at present time.
				OutputFile out = namingConversion.nameOutputFile(processedJob);
				// Every JobResult carries exactly two outputs: the original output id with the
				// named URL and type, and the error file, typed S3FileURL.
				JobResult result = new JobResult(processedJob.getOperation(), processedJob.getID(),
						processedJob.getTimeout(),
						new Output[]{new Output(outInJob.getId(), 
								out.getOutputFileUrl(), out.getOutputType()), 
								new Output(out.getOutputErrorFileId(), out.getOutputErrorFileUrl(), 
										Output.Type.S3FileURL)});
				stackingJobs.pushJobResult(result);
				results.addJobResult(result);
			}
		}
		return results;
	}

	/**
	 * Get all jobs from servlet request
	 */
	private List<Jobs> getAllJobs(HttpServletRequest request) {
		// A missing parameter makes trim throw, and doGet turns that into a 500.
		String xml = request.getParameter(Constants.JobXMLKey).trim();
		ConversionContext context = ConversionContext.fromXML(xml);
		return context.getAllJobs();
	}


	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		doGet(request, response);
	}

}
