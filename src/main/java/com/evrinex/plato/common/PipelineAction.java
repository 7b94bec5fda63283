/*
 * Starts pre-crawling for ActionParams by sending a WorkflowMessage to the "StartPreCrawling"
 * queue, but only while automation is enabled; otherwise, or for other parameter types, nothing
 * happens. Returns null in every case.
 */
package com.evrinex.plato.common;

import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.pipeline.PipelineAutomationConstants;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.common.pipeline.message.WorkflowMessage;

import javax.jms.JMSException;

public class PipelineAction extends Action {

	@Override
	public Object execute(ActionParameters params) throws ActionException {

		if (params instanceof ActionParams) {

			ActionParams actionParams = (ActionParams) params;

			if (PipelineAutomationConstants.USE_AUTOMATION) {
				// Path and clean flag go in through the constructor; feed, job and user are set
				// afterwards.
				WorkflowMessage precrawlMessage = new WorkflowMessage(
						actionParams.getPath(), actionParams.isClean());
				precrawlMessage.setFeedId(actionParams.getFeedId());
				precrawlMessage.setJodId(actionParams.getJobId());
				precrawlMessage.setUser(actionParams.getUser());

				Message msg = new Message("StartPreCrawling", XStream
						.getXStream().toXML(precrawlMessage));

				try {
					msg.send();
				} catch (JMSException e) {
					// A JMS send failure surfaces as ActionException.
					throw new ActionException(e);
				}
			}
		}
		return null;
	}
}
