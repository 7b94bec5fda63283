/*
 * Handles the PreCrawl command. It takes one raw part atom file path and has ShardManager split it
 * into new-shard and removal-shard locations. A crawler action runs for each location in parallel:
 * new shards are crawled, and each removal entry triggers two merges, one on the precrawler shard
 * and one on the crawler's copy. Each action keeps its location and reply in its own fields, which
 * are read only after the AsynchronousActionManager has waited for all actions. Those replies
 * become Messages and then one newline-separated text. That text, followed by the shard names and
 * removal paths, is written to the client stream; failures are written to the stream, logged and
 * rethrown as IOException.
 */
package com.evrinex.search.precrawler.handlers;

import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.action.AsynchronousActionManager;
import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.precrawler.CrawlerClient;
import com.evrinex.search.precrawler.shard.ShardException;
import com.evrinex.search.precrawler.shard.ShardInformationHolder;
import com.evrinex.search.precrawler.shard.ShardManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/** <p>
 * Command to handle precrawling using part atoms.
 */
public class CommandPreCrawl implements INetServerCommandHandler {

	private static final Logger LOGGER = Logger.getLogger(CommandPreCrawl.class);

	public static final String COMMAND_PRECRAWL = "PreCrawl";
	
	private static final String USAGE = "usage:\n" + COMMAND_PRECRAWL + " c:/data/partatom/atom_file.xml";
	
	@Override
	public String usage() {
		return COMMAND_PRECRAWL + " - " + USAGE;
	}
	
	/**
	 * Console entry point: with no arguments it prompts for the path and reads it as one line from
	 * standard input, then runs execute with no output stream; any exception is swallowed.
	 */
	public static void main(final String[] args) {
		try {
			String[] recvArgs = args;
			if (args == null || args.length <= 0) {
				System.out.println("Specify Part atom path:");
				BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
				final String commandLine = reader.readLine();
				recvArgs = new String[1];
				recvArgs[0] = commandLine;
			}			
			new CommandPreCrawl().execute(recvArgs, null);
		}
		catch (final Exception ignore) {
		}
	}

	
	/**
	 * Requires exactly one non-empty parameter, the part atom path; anything else fails with
	 * IOException before any shard work starts.
	 */
	@Override
	public void execute(final String[] params, final DataOutputStream ds) throws IOException {

		if (params == null || params.length != 1) {
			throw new IOException("Input params should contain path to raw part atom file and feed ID");
		}

		String rawPartAtomFileLocation = null;
		rawPartAtomFileLocation = params[0];
		if (StringUtil.isEmpty(rawPartAtomFileLocation)) {
			throw new IOException("Invalid raw part atom file location entered");
		}
		try {
				ShardInformationHolder shardInformationHolder = new ShardManager()
					.processRawPartAtom(rawPartAtomFileLocation);
				// A null holder, or one with no new shards, counts as a failure; this IOException
				// is caught below, so it is also reported to the stream and logged.
				if (shardInformationHolder == null || shardInformationHolder.newShardFileLocations == null || shardInformationHolder.newShardFileLocations.size() <= 0) {
					throw new IOException("Could not process raw part atom file for some unknown reason");
				}
				Messages processingMessages = null;
				// New shards are fully processed before removal entries start, because each
				// processShards call blocks until its own actions finish.
				processingMessages = processShards(shardInformationHolder.newShardFileLocations); 
				Messages mergingMessages = null;
				mergingMessages = processShards(shardInformationHolder.removalShardFileLocations);
				String finalResponse = null;
				finalResponse = createResponseFromCrawlerMessages(processingMessages, mergingMessages);
				// Frame is a 4-byte length followed by the text written as single bytes; nothing
				// is written when no action produced a message.
				if (finalResponse != null && ds != null) {
					ds.writeInt(finalResponse.length());
	                ds.writeBytes(finalResponse);
				}
				// Each new shard is then sent in writeUTF form as its name from the first "Shard-"
				// onward, e.g. "/data/feed/Shard-12.xml" becomes "Shard-12.xml"; removal entries
				// follow as full paths.
				for (final String shardFileLocation : shardInformationHolder.newShardFileLocations) {
					final int indexOfShardNameStart = shardFileLocation.indexOf("Shard-");
					final String shardName = shardFileLocation.substring(indexOfShardNameStart);
					ds.writeUTF(shardName);
				}
				for (final String removeFileLocation : shardInformationHolder.removalShardFileLocations) {
					ds.writeUTF(removeFileLocation);
				}
				ds.flush();				
		} 
		catch (final IllegalArgumentException e) {
			reportError(ds, e);
			LOGGER.error(e);
			throw new IOException(e.getMessage());
		}
		catch (final ShardException e) {
			reportError(ds, e);
			LOGGER.error(e);
			throw new IOException(e.getMessage());
		}
		catch (final UnsupportedEncodingException e) {
			reportError(ds, e);
			LOGGER.error(e);
			throw new IOException(e.getMessage());
		}
		catch (final IOException e) {
			reportError(ds, e);
			LOGGER.error(e);
			throw e;
		}
	}
	
	
	/**
	 * Writes the message as two-byte characters with no length prefix; a failure while writing is
	 * dropped, so the caller still sees the original exception.
	 */
	private void reportError(final DataOutputStream ds, final Exception e) {
		try {
			if (ds != null)
				ds.writeChars(e.getMessage());
		}
		catch (final IOException ignore) {
			// Ignore error that occurs while reporting another error
		}
	}

	/**
	 * Joins the descriptions of all non-null messages, processing ones first, each ending with a
	 * newline; returns null rather than an empty string when none were added, which makes execute
	 * skip the response frame.
	 */
	private String createResponseFromCrawlerMessages(
			final Messages processingMessages, final Messages mergingMessages) {
		String finalResponse = null;
		StringBuffer reponseBuffer = new StringBuffer();
		if (processingMessages != null) {
			List<Message> processList = null;
			processList = processingMessages.getMessages();
			if (processList != null && processList.size() > 0) {
				for (final Message processMessage : processList) {
					if (processMessage != null) {
						reponseBuffer.append(processMessage.getDescription()
								+ "\n");
					}
				}
			}
		}
		if (mergingMessages != null) {
			List<Message> mergeList = null;
			mergeList = mergingMessages.getMessages();
			if (mergeList != null && mergeList.size() > 0) {
				for (final Message mergeMessage : mergeList) {
					if (mergeMessage != null) {
						reponseBuffer.append(mergeMessage.getDescription()
								+ "\n");
					}
				}
			}
		}
		if (reponseBuffer != null && reponseBuffer.length() > 0) {
			finalResponse = reponseBuffer.toString();
		}
		return finalResponse;
	}
	
	/**
	 * Submits one action per crawl location and two per removal location, waits for all, then
	 * collects their results; returns null for a null or empty list, and empty entries are
	 * skipped.
	 */
	private Messages processShards(final List<String> locations) {
		if (locations != null && !locations.isEmpty()) {
			final List<CrawlAction> actions = new ArrayList<CrawlAction>();
			final AsynchronousActionManager asyncActionManager = new AsynchronousActionManager(
					locations.size());
			for (int i = 0; i < locations.size(); i++) {
				final String currentLocation = locations.get(i);
				try {
					if (!StringUtil.isEmpty(currentLocation)) {
						// A location containing "_REMOVE" is a removal file; its shard path has
						// the first "_REMOVE" cut out, e.g. "/p/Shard-4_REMOVE.xml" gives
						// "/p/Shard-4.xml".
						if (currentLocation
								.contains("_REMOVE")) {
							String shardFileLocation = null;
							int removalIndex = -1;
							removalIndex = currentLocation
									.indexOf("_REMOVE");
							shardFileLocation = currentLocation.substring(0,
									removalIndex);
							shardFileLocation += currentLocation
									.substring(removalIndex
											+ "_REMOVE"
													.length());
							final MergeShardParameters precrawlMergeShardParams = new MergeShardParameters();
							precrawlMergeShardParams.shardLocation = shardFileLocation;
							precrawlMergeShardParams.removeFileLocation = currentLocation;
							final CrawlAction precrawlMergeAction = new CrawlAction();
							asyncActionManager.execute(precrawlMergeAction,
									precrawlMergeShardParams);
							actions.add(precrawlMergeAction);
							// Second merge targets the same shard under the crawler's folder, with
							// the same removal file.
							final MergeShardParameters crawlMergeShardParams = new MergeShardParameters();
							crawlMergeShardParams.shardLocation = getShardLocationForCrawler(shardFileLocation);
							crawlMergeShardParams.removeFileLocation = currentLocation;
							final CrawlAction crawlMergeAction = new CrawlAction();
							asyncActionManager.execute(crawlMergeAction,
									crawlMergeShardParams);
							actions.add(crawlMergeAction);
						} else {
							final CrawlShardParameters crawlShardParams = new CrawlShardParameters();
							crawlShardParams.shardLocation = currentLocation;
							final CrawlAction crawlAction = new CrawlAction();
							asyncActionManager.execute(crawlAction,
									crawlShardParams);
							actions.add(crawlAction);
						}
					}
				} catch (final Exception e) {
					LOGGER.error(
							String.format(
									"Exception caught while crawling shard %s. Proceeding to next shard.",
									currentLocation), e);
				}
			}

			// Actions fill their fields when they run, so results are read only after this wait
			// returns.
			asyncActionManager.waitUntilExecuted();
			return getResponses(actions);
		}
		return null;
	}
	
	/**
	 * Marks each action SUCCESS only when its reply equals NetServer's standard success text,
	 * ERROR otherwise, including a null reply from an action that never set one.
	 */
	private Messages getResponses(final List<CrawlAction> actions) {
		final Messages responseMessages = new Messages(
				"ShardProcessing",
				"Shard_Processing", "Shard Processing");
		for (final CrawlAction action : actions) {
			if (NetServer.STANDARD_SUCCEESS_MESSAGE.equals(action.message)) {
				responseMessages
						.addMessage(new Message(
								"ShardProcessing",
								action.location, action.message,
								AbstractMessage.Status.SUCCESS, null));
			} else {
				responseMessages.addMessage(new Message(
						"ShardProcessing", action.location,
						action.message, AbstractMessage.Status.ERROR, null));
			}
		}
		return responseMessages;
	}
	
	/**
	 * Joins the crawled.entry.dir property, the feed folder from ShardManager and the file name
	 * after the last slash; no separators are added, so the first two must supply their own.
	 */
	private String getShardLocationForCrawler(
			final String shardLocationForPrecrawler) {
		String shardName = null;
		shardName = shardLocationForPrecrawler.substring(shardLocationForPrecrawler.lastIndexOf("/") + 1);
		String feedFolder = null;
		feedFolder = ShardManager.getFeedIDFromShardFolder(shardLocationForPrecrawler, true);
		final String crawledFolder = PropertiesManager.getProperties().getProperty("crawled.entry.dir");
		return crawledFolder + feedFolder + shardName;
	}
	
	/**
	 * Waits until CrawlerClient is ready, then crawls or merges one shard, keeping the location
	 * and reply in fields for getResponses; always returns null.
	 */
	private class CrawlAction extends Action {

		String location = null;
		String message = null;
		
		@Override
		public Object execute(final ActionParameters params)
				throws ActionException {
			if (params instanceof CrawlShardParameters) {
				location = ((CrawlShardParameters) params).shardLocation;
				// MergeShardParameters extends CrawlShardParameters, so merges pass the outer
				// check and are told apart here; other parameter types leave both fields null.
				if (params instanceof MergeShardParameters) {
					CrawlerClient.waitUntilReady();
					LOGGER.info("crawler client is ready for merging under precrawled folder");
					message = CrawlerClient
							.mergeShard(
									location,
									((MergeShardParameters) params).removeFileLocation);
				} else {
					CrawlerClient.waitUntilReady();
					LOGGER.info("crawler client is ready.");
					message = CrawlerClient.crawlShard(location);
				}
			}
			return null;
		}
	}	
	
	private class CrawlShardParameters implements ActionParameters {
		String shardLocation = null;
	}
	
	private class MergeShardParameters extends CrawlShardParameters {
		String removeFileLocation = null;
	}
	
}
