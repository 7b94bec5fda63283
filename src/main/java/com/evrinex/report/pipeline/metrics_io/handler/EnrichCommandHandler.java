/*
 * Answers the enrich network command: execute writes a fixed reply to the output stream without
 * reading its parameters, and usage returns the command name.
 */
package com.evrinex.report.pipeline.metrics_io.handler;

import com.evrinex.framework.net.INetServerCommandHandler;

import java.io.DataOutputStream;
import java.io.IOException;

public class EnrichCommandHandler implements INetServerCommandHandler {
	
	public static String EnrichCommand = "enrich";

	@Override
	public void execute(String[] params, DataOutputStream ds) throws IOException {
		//Todo: handle parameters
		
		ds.writeBytes("enrich command");
		
	}

	@Override
	public String usage() {
		return EnrichCommand;
	}

}
