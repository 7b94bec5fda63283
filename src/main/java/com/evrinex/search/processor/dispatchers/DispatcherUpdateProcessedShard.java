package com.evrinex.search.processor.dispatchers;

import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.common.handlers.CommandMerge;
import com.evrinex.search.common.pipeline.message.UpdateShardWorkflowMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.apache.log4j.Logger;

/**
 * This is the message dispatcher class for UpdateProcessedShard.
 * 
 * 
 */
public class DispatcherUpdateProcessedShard implements IMessageDispatcher
{

	/** This is the Message queue key word */
	public static final String TOPIC = "MsgUpdateProcessedShard";

	/** This is the logger reference */
	private static final Logger LOGGER = Logger.getLogger(DispatcherUpdateProcessedShard.class);

	/**
	 * {@inheritDoc}
	 * 
	 * @param message
	 *            : XML serialized update shard workflow message
	 * @return
	 */
	@Override
	public boolean process(Message message)
	{
		try
		{	
			//Retrieve UpdateShardWorkflowMessage from input message string
			UpdateShardWorkflowMessage updateShardMessage = (UpdateShardWorkflowMessage) XStream.getXStream().fromXML(message.getMessage());
			String[] params = new String[2];
			params[0] = updateShardMessage.getFileLocation();
			params[1] = updateShardMessage.getRemoveFileLocation();
			
			DataOutputStream os = new DataOutputStream(new ByteArrayOutputStream());
			//invoke merge command
			CommandMerge mergeCommand = new CommandMerge();
			mergeCommand.execute(params, os);
			return true;
		}
		catch (Exception e)
		{		
			LOGGER.error(e);
		}
		return false;
	}
}
