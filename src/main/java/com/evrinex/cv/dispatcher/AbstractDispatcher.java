/*
 * Handles one queue message holding a jobs XML document. The jobs are wrapped in StackableJobs and
 * popped one at a time. Each job's operation is mapped to an engine and command, and the
 * URL-encoded job XML is sent to a host client. The result is pushed back onto the stack before
 * the next pop, until popJob returns null. The return value tells the queue whether the message is
 * done; only an RMException returns false, so that the message is retried.
 */
package com.evrinex.cv.dispatcher;

import com.evrinex.cv.ConversionException;
import com.evrinex.cv.convertor.HostClientUtil;
import com.evrinex.cv.model.JobResult;
import com.evrinex.cv.model.Jobs;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.model.job.StackableJobs;
import com.evrinex.framework.InitializerException;
import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.rm.RMException;
import com.evrinex.framework.spring.Spring;

import java.net.URLEncoder;

import org.apache.log4j.Logger;

public abstract class AbstractDispatcher implements IMessageDispatcher {
	private static Logger LOGGER = Logger
			.getLogger(AbstractDispatcher.class);
	/**
	 * Shared by every dispatcher and loaded once at class initialization; it stays null if the
	 * Spring lookup fails, and the failure is only logged.
	 */
	static Op2EngineCommandMapper op2EngineCmd;

	static {
		op2EngineCmd = null;
		try {
			op2EngineCmd = (Op2EngineCommandMapper)Spring.getBean("op2EngineMapper");
		} catch (InitializerException e) {
			LOGGER.error("fail to get the spring object 'op2EngineMapper'.", e);
		}
	}
	
	public boolean process(Message message) {
		boolean msgHandled = false;
		String jobsXml = message.getMessage();
		Jobs jobs = null;
		Job job = null;


		LOGGER.info("Receive jobs xml - " + toLine(jobsXml));
		try {
			jobs = Jobs.fromXML(jobsXml);

			// push conversion jobs into stack
			StackableJobs stackingJob = new StackableJobs(jobs);
			// The loop ends when popJob returns null; each result is pushed back before the next
			// pop.
			job = stackingJob.popJob();
			while (job != null) {
				String xml = job.toXML();
				String onelinejob = toLine(xml);
				LOGGER.info("Poping and Executing Job - " + onelinejob);

				String engine = op2EngineCmd.getEngine(job.getOperation());
				String command = op2EngineCmd.getCommand(job.getOperation());
				// The whole job XML travels as one UTF-8 URL-encoded parameter string.
				String paramStr = URLEncoder.encode(xml, "UTF-8");
				JobResult result = HostClientUtil.getConversionResult(engine,
						command, paramStr);
				// A null result stops the whole message: remaining jobs are not run, and the
				// message counts as handled so it is not redelivered.
				if (result == null) {
					LOGGER.info("No job result return from engine '" + engine + "', command '" + command
							+ "' param '" + paramStr
							+ ", host client should ouput Error message to S3.");
					msgHandled = true;
					return msgHandled;
				}

				stackingJob.pushJobResult(result);
				LOGGER.info("Received job result from Hostclient, and Pushed it into job stack - "
						+ toLine(result.toXML()));
				job = stackingJob.popJob();
			}

			msgHandled = true;
		} catch (RMException rmEx) {
			// not handled, so MQ retries the message later
			LOGGER.warn("Seems all the host clients are busy when processing job, MQ should try"
					+ " it later, job - " + toLine(job.toXML()));
			msgHandled = false;
		} catch (ConversionException conversionEx) {
			LOGGER.info(
					"Host Client throw exception when processing Job : " + toLine(job.toXML()), conversionEx);
			msgHandled = true;
		} catch (Exception t) {
			// A null job means the failure happened before any job was popped, for example while
			// parsing the jobs XML.
			if(job != null){
				LOGGER.error("Dispatcher Internal Error - 1 for unknown reason: Fail to convert job:\r\n"
					+ toLine(job.toXML()), t);
			}else{
				LOGGER.error("Dispatcher Internal Error - 2 for unknown reason: Bad jobs format - " + jobsXml, t);
			}
			msgHandled = true;
		}

		return msgHandled;
	}

	static String toLine(String old) {
		// Strips CR and LF so XML logs on one line; "<a>\r\n<b/>" becomes "<a><b/>".
		return old.replaceAll("\r|\n", "");
		
	}
	
}
