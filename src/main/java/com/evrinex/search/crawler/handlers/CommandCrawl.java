/*
 * Handles the crawl queue command. It resolves a file parameter into a part-atom location, runs it
 * through the Spring bean named "crawler", records a metric for the run and writes the standard
 * success reply to the caller's stream. On failure the metric is marked failed and the error is
 * rethrown as an IOException, so no success reply is written. The metric is recorded in either
 * case.
 */
package com.evrinex.search.crawler.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.message.KeyValueMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.pipeline.message.MetricsMessage;
import com.evrinex.framework.spring.Spring;
import com.evrinex.framework.util.PathUtil;
import com.evrinex.search.metrics.Metric;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Queue command handler that crawls the given partatom location.
 */
public class CommandCrawl implements INetServerCommandHandler {
    private static final Logger LOGGER = Logger.getLogger(CommandCrawl.class);
    public static final String COMMAND_CRAWL = "Crawl";
    public static final String COMMAND_CRAWL_SYNC = "sync";
    private static final String USAGE = "usage:\n" + COMMAND_CRAWL + " " +
	    "c:/data/partatom/atom_file.xml\n" + COMMAND_CRAWL + " " 
	    		+ "c:/data/partatom/*.*\n"
	    		+ COMMAND_CRAWL + " " + "*.*\n" 
	    		+ COMMAND_CRAWL + " " + "http://something.com/data/partAtom.xml\n"
	    		+ COMMAND_CRAWL + " " + "http://something.com/data/partAtom.xml " + COMMAND_CRAWL_SYNC;

    @Override
    public String usage() {
	return COMMAND_CRAWL + " - " + USAGE;
    }

    @Override
    public void execute(String[] params, DataOutputStream ds) throws IOException {
	    Metric metric = new Metric("crawl");
        boolean synchronize = false;
	    try {
	        // With no parameters the value falls back to "*.*". Only params[0] is read.
	        String fileParam = "*.*";
	        if (params != null &&  
	        		params.length > 0) {
	            fileParam = params[0];
	        }
	        LOGGER.info("Parameter is: " + fileParam);
	        // A value with neither kind of slash is taken as relative to the initial part-atom
	        // directory, so "atom.xml" becomes that directory + "/atom.xml". A value such as
	        // "c:/data/x.xml" or an http URL stays as given.
	        if (!fileParam.contains("/") 
	        		&& !fileParam.contains("\\")) {
	            fileParam = PathUtil.getInitialPartAtomDir() + "/" + fileParam;
	        }

	    	Message message = new KeyValueMessage(null, fileParam);
			Processor processor = (Processor)Spring.getBean("crawler");
	        Message metricsMessage = processor.process(message);
	        // The entry count is added only when the processor returns a MetricsMessage. Any other
	        // result still ends in the success reply.
	        if (metricsMessage instanceof MetricsMessage) {
	            metric.addField("entries-number", Integer
	                    .valueOf(((MetricsMessage) metricsMessage).getMessageCounter()));
	            LOGGER.info("The number of crawled messages is: '"
	                    + ((MetricsMessage) metricsMessage).getMessageCounter() + "'.");
	        }

	    } catch (Exception e) {
	        metric.setStatus(Metric.Status.Failure);
	        e.printStackTrace();
	        LOGGER.error(e);
	        throw new IOException(e.getMessage());
	    } finally {
	        metric.record();
	    }
	    // The reply is length-prefixed: a four-byte int holding the message length, followed by
	    // the message bytes.
	    ds.writeInt(NetServer.STANDARD_SUCCEESS_MESSAGE.length());
	    ds.writeBytes(NetServer.STANDARD_SUCCEESS_MESSAGE);
    }
}
