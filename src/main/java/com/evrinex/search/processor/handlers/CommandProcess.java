/*
 * Runs the "processor" pipeline over feed entry files, one asynchronous action per file. execute
 * takes a path from the parameters or from the crawled.entry.dir property. A path ending in .xml
 * is processed as one file; any other path is listed through the file downloader, and each listed
 * identifier gets its own InnerProcessor. Every action adds its entry count to the same Metric,
 * which is recorded once when execute ends, whether the run succeeds or fails.
 */
package com.evrinex.search.processor.handlers;

import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.action.AsynchronousActionManager;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.message.MapMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.pipeline.message.MetricsMessage;
import com.evrinex.framework.spring.Spring;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.metrics.Metric;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A NetServerCommandHandler that processes all feed entries in a directory and
 * saves them.
 */
public class CommandProcess implements INetServerCommandHandler {

	private static final Logger LOGGER = Logger.getLogger(CommandProcess.class);

	/**
	 * The command name. It is used in the dispatcheable command handlers
	 * lookup.
	 */
	public static final String COMMAND_PROCESS = "Process";

	/**
	 * The usage string of the command.
	 */
	private static final String USAGE = "usage: " + COMMAND_PROCESS;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.evrinex.framework.net.INetServerCommandHandler#usage()
	 */
	@Override
	public String usage() {
		return COMMAND_PROCESS + " - " + USAGE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.evrinex.framework.net.INetServerCommandHandler#execute(java.lang
	 * .String[], java.io.DataOutputStream)
	 */
	@Override
	public void execute(String[] params, DataOutputStream ds)
			throws IOException {

		// There is a single Metric for the whole run; the finally block records it on both the
		// success path and the failure path.
		Metric metric = new Metric("process");

		try {
			String feedId = null;
			String file = null;

			// Retrieve file to be imported from the parameters
			if (params != null && params.length > 0) {

				// The feed id is taken only when exactly two parameters are given; one parameter,
				// or more than two, leaves it null.
				if (params.length == 2) {
					feedId = params[1];
				}

				file = params[0];
			} else {
				Properties properties = PropertiesManager.getProperties();
				// If this property is missing, file stays null and the toLowerCase call below
				// throws, which is reported as an IOException.
				file = properties.getProperty("crawled.entry.dir");
			}

			IFileDownloader downloader = null;
			List<String> files;
			AsynchronousActionManager actionManager = new AsynchronousActionManager(
					8);
			// The suffix test ignores case, so a.XML is also processed as a single file; any other
			// path is given to the downloader as a location to list.
			if (file.toLowerCase().endsWith(".xml")) {
				InnerProcessorParameters parameters = new InnerProcessorParameters();
				parameters.feedId = feedId;
				parameters.file = file;
				parameters.metric = metric;
				actionManager.execute(new InnerProcessor(), parameters);
			} else {
				downloader = FileFactory.getDownloaderInstance();
				files = downloader.getFileIdentifiers(file);
				if (files != null && !files.isEmpty()) {
					// Each identifier gets a fresh parameter object, so concurrent actions read
					// their own file and feed id and share only the metric.
					for (String innerFile : files) {
						InnerProcessorParameters parameters = new InnerProcessorParameters();
						parameters.feedId = feedId;
						parameters.file = innerFile;
						parameters.metric = metric;
						actionManager.execute(new InnerProcessor(), parameters);
					}
				} else {
					LOGGER.warn(new StringBuilder()
							.append("No files to be processed: '").append(file)
							.append("'.").toString());
				}
			}

			// Blocks until the submitted actions have run, so the completion log and the metric
			// record in finally come after the processing.
			actionManager.waitUntilExecuted();
			LOGGER.info("Processor fully done!");
		} catch (Exception e) {
			metric.setStatus(Metric.Status.Failure);
			e.printStackTrace();
			LOGGER.error("error thrown while processing entries.", e);
			// Only the message is carried in the IOException; the stack trace is in the log entry
			// above.
			throw new IOException(e.getMessage());
		} finally {
			metric.record();
		}

	}

	/**
	 * An action for the processing of a file.
	 * <p>
	 * 
	 */
	private class InnerProcessor extends Action {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.evrinex.framework.action.Action#execute(com.evrinex.framework
		 * .action.ActionParameters)
		 */
		@Override
		public Object execute(ActionParameters params) throws ActionException {
			// Builds a MapMessage with the feed id and the file location and runs it through the
			// "processor" bean. When the result is a MetricsMessage, its counter is added to the
			// shared metric; any other result leaves the metric unchanged.
			try {
				MapMessage mapMessage = new MapMessage();
				mapMessage.setValue("FEED_ID_KEY",
						((InnerProcessorParameters) params).feedId);
				mapMessage.setValue("INPUT_LOCATION",
						((InnerProcessorParameters) params).file);

				Processor processor = null;
				// Bean lookups from concurrent actions are serialized on the Spring class lock.
				synchronized (Spring.class) {
					processor = (Processor) Spring.getBean("processor");
				}
				Message metricsMessage = processor.process(mapMessage);

				if (metricsMessage instanceof MetricsMessage) {
					Metric metric = ((InnerProcessorParameters) params).metric;
					// The metric is shared by every action of the run, so updates to its fields
					// lock on it.
					synchronized (metric) {
						metric.addField(
								"entries-number",
								((MetricsMessage) metricsMessage)
										.getMessageCounter());
					}
					LOGGER.info(new StringBuilder()
							.append("The number of processed messages is: '")
							.append(((MetricsMessage) metricsMessage)
									.getMessageCounter()).append("' shard is : '")
							.append(((InnerProcessorParameters) params).file)
							.append("' ").append(" feedId is: '")
							.append(((InnerProcessorParameters) params).feedId)
							.append("'.").toString());
				}
				return null;
			} catch (ProcessorException e) {
				// Pipeline failures and other exceptions are both wrapped in ActionException; they
				// differ only in the log message.
				LOGGER.error(new StringBuilder()
						.append("Error processing shard.  shard is : '")
						.append(((InnerProcessorParameters) params).file)
						.append("' ").append(" feedId is: '")
						.append(((InnerProcessorParameters) params).feedId)
						.append("'.").toString(), e);
				throw new ActionException(e);
			} catch (Exception e) {
				LOGGER.error(new StringBuilder()
						.append("UNEXPECTED Error processing shard.  shard is : '")
						.append(((InnerProcessorParameters) params).file)
						.append("' ").append(" feedId is: '")
						.append(((InnerProcessorParameters) params).feedId)
						.append("'.").toString(), e);
				throw new ActionException(e);
			}

		}

	}

	/**
	 * Parameters set passed to the action.
	 * <p>
	 * 
	 */
	private class InnerProcessorParameters implements ActionParameters {

		/**
		 * The feed identifier.
		 */
		private String feedId = null;

		/**
		 * The file to be processed.
		 */
		private String file = null;

		/**
		 * The metric shared by all processed files.
		 */
		private Metric metric = null;

	}

}
