/*
 * Serves the "Flush" server command by looking up the metrics persistence bean and flushing it.
 * Any failure is logged and rethrown as an IOException that carries only the message.
 */
package com.evrinex.search.metrics;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.spring.Spring;
import com.evrinex.search.metrics.persistence.MetricPersistence;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class CommandFlush implements INetServerCommandHandler {


	private static Logger LOGGER = Logger.getLogger(CommandFlush.class);
	
	public static final String COMMAND_FLUSH = "Flush";

	private static final String USAGE = "to flush all the metrics into database.";

	public void execute(String[] aArgs, DataOutputStream aOut) throws IOException {

		try
		{
			// Looks up the bean on each call, so every Flush acts on whatever bean the container
			// holds at that moment.
			MetricPersistence persistence = (MetricPersistence)Spring.getBean("metricsPersistence");
			persistence.flush();
		}
		catch(Exception ex)
		{
			LOGGER.error("fail to flush the metrics",ex);
			throw new IOException(ex.getMessage());
		}
	}

	public String usage() {
		// Gives "Flush - to flush all the metrics into database."
		return (COMMAND_FLUSH + " - " + USAGE);
	}
	
}
