/*
 * Scans the initial part atom directory through the file downloader and queues "MsgPreCrawlBatch"
 * messages for the work found there. The sorted file identifiers are walked once: files directly
 * in that directory are queued by name, and subfolders are queued by folder path. The client gets
 * the standard success text, or the failure text with the exception message, as raw bytes with no
 * length prefix.
 */
package com.evrinex.search.precrawler.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PathUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

/**
 * <p>
 * Command to start precrawl on batch of files.
 */
public class CommandPreCrawlBatch implements INetServerCommandHandler {

	private static final Logger LOGGER = Logger.getLogger(CommandPreCrawlBatch.class);

	public static final String COMMAND_PRECRAWLBATCH = "PreCrawlBatch";
	
	private static final String USAGE = "usage:\n" + COMMAND_PRECRAWLBATCH;
	
	@Override
	public String usage() {
		return COMMAND_PRECRAWLBATCH + " - " + USAGE;
	}
	
	/**
	 * Console entry point; params is null, which execute ignores, and the status text goes to
	 * standard output.
	 */
	public static void main(final String[] args) {
		try {
			final DataOutputStream out = new DataOutputStream(System.out);
			new CommandPreCrawlBatch().execute(null, out);
			out.flush();
		}
		catch (final Exception ignore) {
		}
	}

	
	@Override
	public void execute(final String[] params, final DataOutputStream ds) throws IOException {

		final String partAtomInitialDir = PathUtil.getInitialPartAtomDir();
		LOGGER.info("Scanning.." + partAtomInitialDir);

		try {
			
			IFileDownloader downloader = FileFactory.getDownloaderInstance();
			List<String> files = downloader.getFileIdentifiers(partAtomInitialDir);
			// Only a folder equal to the previous subfolder is skipped below, so sorting is what
			// brings files of one folder together.
			Collections.sort(files);
			
			String lastFolder = null;
			String folder = null;
			for (String file : files){
				
				folder = IOUtils.extractFolder(file);
				// Adds the leading slash the folder may lack so it can match the initial
				// directory.
				if (!folder.startsWith("/")){
					folder = "/" + folder;
				}
				if (folder.equals(partAtomInitialDir)){
					try {
						Message msg = new Message("MsgPreCrawlBatch", file);
						msg.send();
					} catch (JMSException e) {
						LOGGER.error("Failed to send precrawl message for this file: '" + file + "'.");
					}
				} else {
					if (!folder.equals(lastFolder)){
						try {
							Message msg = new Message("MsgPreCrawlBatch", folder);
							msg.send();
						} catch (JMSException e) {
							LOGGER.error("Failed to send precrawl message for this folder: '" + folder + "'.");
						}
					}
					lastFolder = folder;
				}
				
			}
			
			ds.writeBytes(NetServer.STANDARD_SUCCEESS_MESSAGE);
		} catch (Exception e) {
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + ":" + e.getMessage();
			ds.writeBytes(msg);
		}
		
	}
}
