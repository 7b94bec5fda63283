package com.evrinex.search.metrics.recorder;

import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.action.AsynchronousActionManager;
import com.evrinex.framework.util.ActionException;
import com.evrinex.search.metrics.Metric;

import org.apache.log4j.Logger;

/**
 * Writes metrics to the daily W3C files through an asynchronous action.
 */
public class W3cFileMetricRecorder implements IMetricRecorder
{

	private final static Logger LOGGER = Logger.getLogger(W3cFileMetricRecorder.class);

	/* (non-Javadoc)
	* @see com.evrinex.search.metrics.recorder.IMetricRecorder#record(com.evrinex.search.metrics.Metric)
	* We'll launch the metric record as a fire-and-forget job to clear thread
	* so the caller doesn't have to wait.
	*/
	public void record(Metric metric)
	{

		AppendAction action = new AppendAction();
		AppendActionParameters params = new AppendActionParameters(metric);
		AsynchronousActionManager actionManager = new AsynchronousActionManager(1);

		try {
			// Only a failure to launch the action is caught here. Errors raised inside
			// AppendAction are logged there.
			actionManager.execute(action,params);
		} catch (ActionException e) {
			// an error just occurred here. we weren't able to launch the execution of the action
			// this is critical. we should alert on it. it may mean we've lost metrics.
			LOGGER.error("Failed to perform append action! This is bad; we lost metrics data", e);

		}

	}

	private class AppendAction extends Action {

		/* (non-Javadoc)
		 * @see com.evrinex.framework.action.Action#execute(com.evrinex.framework.action.ActionParameters)
		 */
		@Override
		public Object execute(ActionParameters params) throws ActionException {

			// Only AppendActionParameters is accepted; any other parameter type throws
			// ClassCastException.
			Metric metric = ((AppendActionParameters)params).metric;

			try{

				W3cLogFileAppender appender = new W3cLogFileAppender();
				appender.append(metric);

				return null;
			}catch(Exception e){
				LOGGER.error(e);

				throw new ActionException(e);
			}
		}
	}

	private class AppendActionParameters implements ActionParameters {
		Metric metric = null;

		AppendActionParameters(Metric metric) {
			this.metric = metric;
		}

	}
}
