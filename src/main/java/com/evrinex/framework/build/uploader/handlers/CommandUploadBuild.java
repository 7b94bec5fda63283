/*
 * Handles the "upload" network server command by passing all parameters and the reply stream to a
 * new UploadBuildTask, and gives the one-line help text through usage().
 */
package com.evrinex.framework.build.uploader.handlers;

import com.evrinex.framework.build.uploader.UploadBuildTask;
import com.evrinex.framework.net.INetServerCommandHandler;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Upload command
 *
 */
public class CommandUploadBuild implements INetServerCommandHandler {
	/**
	 * the name of the command
	 */
	public static final String COMMAND_UPLOAD = "upload";

	/**
	 * usage for this command
	 */
	private static final String USAGE = "usage: upload";

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.evrinex.framework.net.INetServerCommandHandler#usage()
	 */
	@Override
	public String usage() {
		// The result is "upload - usage: upload".
		return COMMAND_UPLOAD + " - " + USAGE;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.evrinex.framework.net.INetServerCommandHandler#execute(String[],java.io.DataOutputStream)
	 */
	@Override
	public void execute(String[] parameters, DataOutputStream outputStream)
			throws IOException {
		// A new task is built on every call, so no task instance is reused between commands.
		UploadBuildTask task = new UploadBuildTask();
		task.execute(parameters, outputStream);
	}
}
