/*
 * Consumes an Amazon SQS queue by running a background SQSPoller thread that fetches messages and
 * hands each to onMessage, which wraps it and calls the BaseMQ with the dispatcher. The real queue
 * name is the topic plus an environment suffix from getQPostFix. After processing,
 * postMessagePocessing deletes the message by its receipt handle; onErrorProcessing does the same,
 * so a failed message is removed as well. A message whose delete fails stays in SQS and may be
 * received again.
 */
package com.evrinex.framework.queue.amazon;

import com.evrinex.framework.Constants;
import com.evrinex.framework.api.amazon.AWSConstants;
import com.evrinex.framework.api.amazon.queue.DeleteMessage;
import com.evrinex.framework.api.amazon.queue.ReceiveMessage;
import com.evrinex.framework.api.amazon.response.ReceiveMessageResponse;
import com.evrinex.framework.api.amazon.response.SQSMessage;
import com.evrinex.framework.queue.BaseMQ;
import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.IQListener;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import org.apache.log4j.Logger;

public class SQSListener implements IQListener
{
	static Logger LOGGER = Logger.getLogger(SQSListener.class);

	private BaseMQ mq;
	String topic;
	IMessageDispatcher dispatcher;
	SQSPoller sqsPoller;
	
	public static void main(String[] argv)
	{
	   System.out.println(getQName("test"));
	}
	/**
	 * Uses the com.evrinex.queue.env.name property when set; otherwise uses the environment, with
	 * the OS user name appended for local. For example, topic "orders" with ENV "prod" and no
	 * property becomes "orders-prod".
	 */
	public static String getQPostFix()
	{
	   String runAsEnv = PropertiesManager.getProperties().getProperty("com.evrinex.queue.env.name");
	   if(StringUtil.isEmpty(runAsEnv))
	      return (Constants.ENV.equals("local")) ? "-" + Constants.ENV + "-" + System.getProperty("user.name") : "-" + Constants.ENV;
	   else
	      return "-" + runAsEnv;	      
	}
	public static String getQName(String topic)
	{
	   return topic + getQPostFix();
	}
	
	DeleteMessage deleteMessage = new DeleteMessage();

	public void createInstance(BaseMQ mq, String topic, IMessageDispatcher dispatcher)
	{
		this.mq = mq;
		this.topic = topic;
		this.dispatcher = dispatcher;
		try
		{
			sqsPoller = new SQSPoller(this.topic, this);
			sqsPoller.start();
		} catch (Exception e)
		{}
	}

	public void shutdown()
	{
		if(sqsPoller != null)
			sqsPoller.shutdown();
	}

	public void onMessage(SQSMessage message)
	{
		try
		{
			Message msg = new Message(topic,message.Body);
			// The receipt handle, not the message ID, is kept as the ID because deleting needs it.
			msg.setID(message.ReceiptHandle);
			mq.onMessage(msg,dispatcher);			
		} catch (Exception e)
		{
			LOGGER.error(
					"Failed to process the message " + message.toString(), e);
		}		
	}

	public void onErrorProcessing(Message message)
	{
		postMessagePocessing(message);
	}

	public void postMessagePocessing(Message message)
	{
		try
		{
			deleteMessage.delete(getQName(topic),message.getID());
		} catch (Exception e)
		{
			LOGGER.error("Failed to delete the message..this will get retried again. Hope you code handles the duplicate message gracefully ;)");
		}
	}
	
	class SQSPoller extends Thread
	{
		Logger LOGGER = Logger.getLogger(SQSPoller.class);
		String q;
		SQSListener msgListener;
		volatile boolean shutdown;

		public SQSPoller(String q, SQSListener msgListener)
		{
			this.q = getQName(q);
			this.msgListener = msgListener;
		}

		public void shutdown()
		{
			shutdown = true;
		}

		public void run()
		{
			ReceiveMessage receiveMessage = new ReceiveMessage();
			// The flag is checked once per pass, so a poller in its idle sleep stops only after
			// waking.
			while (!shutdown)
			{
				LOGGER.debug("Started Polling SQS Q: "
						+ q);
				try
				{
					ReceiveMessageResponse response = receiveMessage.receive(q);
					if (response.ReceiveMessageResult == null
							|| response.ReceiveMessageResult.size() == 0)
					{
						LOGGER.debug("No Work so ZZZZZZZ...");
						// An interrupt during this idle sleep falls into the catch below, which
						// sleeps again; only an interrupt during that second sleep ends the loop.
						sleep(AWSConstants.SQS_POLL_INTERVAL_IN_SEC * 1000);
						continue;
					}
					for (SQSMessage msg : response.ReceiveMessageResult)
					{
						msgListener.onMessage(msg);
					}
				} catch (Exception e)
				{
					LOGGER.debug("Error retreiving messages..will try again soon", e);
					try
					{
						sleep(AWSConstants.SQS_POLL_INTERVAL_IN_SEC * 1000);
					} catch (InterruptedException ie)
					{
						LOGGER.error("Thread Interrrupted..so breaking", e);
						break;
					}
				}
			}
		}
	};
}
