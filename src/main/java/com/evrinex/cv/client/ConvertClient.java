package com.evrinex.cv.client;

import com.evrinex.cv.ConversionException;
import com.evrinex.cv.model.Input;
import com.evrinex.cv.model.JobResult;
import com.evrinex.cv.model.Jobs;
import com.evrinex.cv.model.JobsBuilder;
import com.evrinex.cv.model.JobsResult;
import com.evrinex.cv.model.Operation;
import com.evrinex.cv.model.Output;
import com.evrinex.cv.model.Parameter;
import com.evrinex.cv.model.job.InvalidJobException;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.model.job.JobFactory;
import com.evrinex.cv.util.CVUtil;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.StopWatch;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * The Class Client of CV Service.
 * 
 */
public class ConvertClient
{
	
	/**
	 * Execute the ConversionContext object and return a list of job
	 * 
	 * @param context
	 *            the conversion context that to send
	 * @param watcher
	 *            the stop watch started after the request is sent
	 * @return the returned conversion results
	 * @throws ConversionException
	 *             if there has some exception when processing the job.
	 */
	public static ConversionResult execute(ConversionContext context, StopWatch watcher)
			throws ConversionException
	{
		HttpURLConnection conn = null;
		try
		{
			
			// This check is inside the try, so its exception is also logged and comes out wrapped
			// as the cause of a new ConversionException.
			if (CVUtil.isNullOrEmpty(context.getAllJobs()))
				throw new ConversionException("The ConversionContext's jobs is null or empty!");
			
			conn = ConvertClientNet.openConnection();
			ConvertClientNet.sendRequest(conn, context);
			// The watch starts only after the request is sent, so its elapsed time covers
			// receiving and parsing the response.
			watcher.start();
			String response = ConvertClientNet.receiveResponse(conn);
			return ConversionResult.fromXML(response);
		} catch (Exception e)
		{
			LOGGER.error("Convert Client Exception", e);
			// Every failure, including a null context or watcher, reaches the caller as a
			// ConversionException carrying the original cause.
			throw new ConversionException("Convert Client Exception", e);
		}
	}

	/**
	 * Execute the ConversionContext object and return a list of job
	 * 
	 * @param context
	 *            the conversion context that to send
	 * @return the returned conversion results
	 * @throws ConversionException
	 *             if there has some exception when processing the job.
	 */
	public static ConversionResult execute(ConversionContext context)
			throws ConversionException
	{
		// This uses a fresh StopWatch whose elapsed time is never reported to the caller.
		return execute(context, new StopWatch());
	}
	
	/**
	 * Checker the job's file result, will block until the final job's file
	 * result returned.
	 * 
	 * @param jobsResult
	 *            the jobs result to return from the request.
	 * @param interval
	 *            the polling interval of the file in milliseconds
	 * @param timeElapsed
	 *            the amount of time elapsed to send the job create the job
	 *            contexts in milliseconds.
	 * @throws ConversionException
	 *             an error return from the conversion service.
	 * @throws TimeoutException
	 *             if the job on time.
	 * @throws InterruptedException
	 *             if the check process is interrupted.
	 */
	public static void checkJobs(JobsResult jobsResult, int interval,
			long timeElapsed) throws ConversionException, TimeoutException,
			InterruptedException
	{
		for (JobResult jobResult : jobsResult.getResults())
		{
			// Each job's remaining budget is its own timeout minus timeElapsed, e.g. 20000 - 1500
			// = 18500 ms. Time spent polling earlier results is not subtracted. If timeElapsed
			// reaches the job timeout, the first missing file throws TimeoutException.
			ConversionFilePoller poller = new ConversionFilePoller(jobResult,
					jobResult.getTimeout() - timeElapsed, interval);
			try
			{
				// Results are awaited one after another, so a slow result delays the check of the
				// results after it.
				poller.waitForReturn();
				LOGGER.info("Job '" + jobResult.toXML() + " get return.");
			} catch (PersistenceException e)
			{
				// PersistenceException is rewrapped so callers only deal with ConversionException,
				// TimeoutException and InterruptedException.
				throw new ConversionException("persistence exception '"
						+ e.getMessage() + "'.", e);
			} catch (ConversionException e)
			{
				LOGGER.error("Job '" + jobResult.toXML()
						+ " not return for conversion exception:");
				throw e;
			} catch (TimeoutException e)
			{
				LOGGER.error("Job '" + jobResult.toXML()
						+ " not return for timeout:");
				throw e;
			}
			
		}
		
	}

	/**
	 * Checker the job's file result, will block until the final job's file
	 * result returned (no start time elapsed).
	 * 
	 * @param jobsResult
	 *            the jobs result to return from the request.
	 * @param interval
	 *            the polling interval of the file in milliseconds
	 * @throws ConversionException
	 *             an error return from the conversion service.
	 * @throws TimeoutException
	 *             if the job on time.
	 * @throws InterruptedException
	 *             if the check process is interrupted.
	 */
	public static void checkJobs(JobsResult jobsResult, int interval)
			throws ConversionException, TimeoutException, InterruptedException
	{
		// With zero elapsed time, each job gets its full timeout.
		checkJobs(jobsResult, interval, 0);
	}

	/**
	 * Tester
	 * 
	 * @throws InvalidJobException
	 * @throws InterruptedException
	 */
	public static void main(String[] args) throws InvalidJobException, InterruptedException
	{
		Job j;
		Map<Parameter, String> params = new HashMap<Parameter, String>();
		Output[] out = new Output[] { new Output("bmp") };
		Input in = new Input("i1", "C:\\data\\test\\test-dwf.dwf");
		j = JobFactory.createJob(Operation.DWF2BMP, in, params, out, 20000);
		JobsBuilder jb = new JobsBuilder(j);

		params = new HashMap<Parameter, String>();
		params.put(Parameter.Height, "100");
		params.put(Parameter.Width, "200");
		params.put(Parameter.OutputFormat, "jpg");

		jb.appendJob("bmp", Operation.Resize, params,
				new Output[] { new Output("jpg") });

		Jobs jobs = jb.toJobs();

		ConversionContext cc = new ConversionContext();
		try
		{
			cc.add(jobs);
			System.out.println("Sending the job xml :");
			System.out.println(cc.toXML());
		} catch (Exception e)
		{
			e.printStackTrace();
			return;
		}

		ConversionResult result;
		StopWatch sw = new StopWatch();
		StopWatch watcher = new StopWatch();
		
		try {
			result = execute(cc, watcher);
		} catch (ConversionException e1) {
			System.out.println("the conversion service is not start!");
			return;
		}
		
		
		System.out.println("Get the job result, time used '"
				+ watcher.getTimeElapsed() + "ms', the job result xml:");
		System.out.println(result.toXML());

		System.out.println("Start to check the job state...");
		try
		{
			// Only the first jobs result is checked, with the time measured since the request was
			// sent taken off each job's timeout.
			ConvertClient.checkJobs(result.getJobsResults().get(0), 1000, watcher.getTimeElapsed());
			
		} catch (ConversionException e)
		{
			System.out.println("Some Conversion exception find '"
					+ e.getMessage() + "'.");
		} catch (TimeoutException e)
		{
			System.out.println("Timeout '" + e.getMessage() + "'.");
		}
		System.out.println("check over, time used " + sw.stop() + "ms.");
	}

	private final static Logger LOGGER = Logger
			.getLogger(ConvertClient.class);

}
