/*
 * Sends a message to the SQS queue named by its topic plus the environment suffix from
 * SQSListener.getQName; broadcast is unsupported and always throws.
 */
package com.evrinex.framework.queue.amazon;

import com.evrinex.framework.api.amazon.queue.SendMessage;
import com.evrinex.framework.queue.IQSender;
import com.evrinex.framework.queue.Message;

import javax.jms.JMSException;

public class SQSSender implements IQSender
{
	public void send(Message msg) throws JMSException
	{
		int tryCount = 0;
		while(true)
		{
			try
			{
				new SendMessage().send(SQSListener.getQName(msg.getTopic()), msg.getMessage(), true);
				break;
			} catch (Exception e)
			{
				// Allows three retries after the first try, so the fourth failure throws.
				if(tryCount < 3)
				{
					tryCount++;
					continue;
				}
				else
				{
					throw new JMSException(e.getMessage());
				}
			}
		}
	}
	
	
	public void broadcast(Message msg) throws JMSException
	{
		throw new JMSException("Broadcast is not supported with SQS..");
	}	
}
