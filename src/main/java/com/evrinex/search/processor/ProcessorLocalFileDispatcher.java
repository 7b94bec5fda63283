/*
 * Turns a queue message into file paths and hands each one to the Spring bean "processorChain" as
 * a filesystem FileMessage. process splits the message at its last slash or backslash into a
 * directory and a name. An empty name, or one starting with "*", starts a DirBrowser scan of that
 * directory, and DefaultFileAction sends each file the scan hands it by its canonical path through
 * sendMessage. Any other name is sent directly. main initialises the framework and runs one pass
 * over the configured default directory.
 */
package com.evrinex.search.processor;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.InitializerException;
import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.message.FileMessage;
import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.spring.Spring;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.DirBrowser;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This dispatch all files in a folder to the processor chain
 *
 */
public class ProcessorLocalFileDispatcher implements IMessageDispatcher
{

	private static final Logger LOGGER = Logger.getLogger(ProcessorLocalFileDispatcher.class);

	private static final String FILE_EXTENSION = "xml";

	/*
	 * If message is
	 * empty - use default dir
	 * c:/tmp/*.xml - send files in dir with specific extension
	 * c:/tmp/parts.xml - send file with specific name
	 */
	@Override
	public boolean process(Message message)
	{
		try 
		{
			String msg = null;
			// A null message or empty text becomes "", which later selects the partatom.dir
			// directory with the ".xml" filter.
			if ((message != null) && (!StringUtil.isEmpty(message.getMessage())))
			{
				msg = message.getMessage().trim();
			}
			else
			{
				msg = "";
			}
			LOGGER.debug("Message received: " + msg);			
			String topDir = PropertiesManager.getProperties().getProperty("partatom.dir");
			int pos = msg.lastIndexOf('/');
			if (pos == -1)
			{
				pos = msg.lastIndexOf('\\');
			}
			//Change in topDir based on message
			if (pos != -1)
			{
				// The directory keeps its trailing separator so topDir + msg rebuilds the full
				// path, e.g. "c:/tmp/parts.xml" gives "c:/tmp/" and "parts.xml".
				topDir = msg.substring(0, pos+1);
				msg = msg.substring(pos+1, msg.length());
			}
			if ((StringUtil.isEmpty(msg)) || (msg.startsWith("*")))
			{
				// Reduces the pattern to an extension filter: "*.txt" gives ".txt", "*.tar.gz"
				// gives ".tar.gz", and "*.*", "*" or "" all give ".xml".
				if (msg.contains("."))
				{
					if (msg.endsWith("*"))
					{
						msg = "." + FILE_EXTENSION;
					}
					else
					{
						msg = msg.substring(msg.indexOf('.'), msg.length());
					}
				}
				else
				{
					msg = "." + FILE_EXTENSION;
				}
				final DirBrowser dirBrowser = new DirBrowser(null, topDir, msg, new DefaultFileAction(), null, false);
				dirBrowser.scanDirectory();
				return true;
			}
			else
			{
				// With no separator the bare name is sent unchanged, without the partatom.dir
				// prefix.
				sendMessage(pos != -1 ? topDir + msg : msg);
				return true;
			}
		}
		catch (Exception e) 
		{
			// In scan mode, per-file send errors are logged inside DefaultFileAction, so only
			// errors from the scan itself or a single-file send reach here.
			LOGGER.error("Message '" + (message != null ? message.getMessage() : null) + "' unsuccessfull!!!!.", e);
			return false;
		}
	}

	private final static void sendMessage(String msg) throws ProcessorException, InitializerException 
	{
		// The chain bean is looked up again on every send.
		Processor procChain = (Processor) Spring.getBean("processorChain");
		procChain.process(new FileMessage(msg, FileMessage.Protocol.FILESYSTEM));
		LOGGER.debug("Message '" + msg + "' processed successfully."); 
	}

	public static void main(String[] args) throws Exception
	{
		Initializer.init();
		ProcessorLocalFileDispatcher p = new ProcessorLocalFileDispatcher();
		// An empty message selects the default directory and the ".xml" filter.
		p.process(new Message("localfile" , ""));
	}

	/**
	 * Errors for one file are logged and not thrown back into DirBrowser.
	 */
	private class DefaultFileAction implements DirBrowser.FileAction
	{

		@Override
		public void execute(DirBrowser dirBrowser, File file) throws ActionException
		{
			String msg = null;
			try
			{
				msg = file.getCanonicalPath();
			}
			catch (IOException e)
			{
				LOGGER.error("Error accessing this file: '" + file + "'.");
				return;
			}
			try
			{
				sendMessage(msg);
			}
			catch (Exception e)
			{
				LOGGER.error("Error sending this message: '" + msg + "'.", e);
			}
		}
	}
}
