/*
 * Pipeline step that saves the metric from each MetricMessage and passes every message through.
 * The metric is saved through the MetricPersistence given at construction. When that save throws
 * MetricPersistenceException, or no persistence was given, the metric goes to the shared file
 * recorder instead. Messages of other types are not touched.
 */
package com.evrinex.search.metrics.pipeline;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.search.metrics.persistence.MetricPersistence;
import com.evrinex.search.metrics.persistence.MetricPersistenceException;
import com.evrinex.search.metrics.recorder.MetricRecorderFactory;

import org.apache.log4j.Logger;

public class MetricsWriter extends ProcessorChain {
	static Logger LOGGER = Logger.getLogger(MetricsWriter.class);
	MetricPersistence _persistence = null;

	public MetricsWriter(Processor nextProcessor, MetricPersistence persistence) {
		super(nextProcessor);

		_persistence = persistence;

	}

	public Message process(Message message) throws ProcessorException {

		if (message instanceof MetricMessage) {
			MetricMessage mm = (MetricMessage) message;

			if (_persistence != null) {

				try {
					_persistence.save(mm.getMetrics());

				} catch (MetricPersistenceException e) {
					LOGGER.error("fail to save metric into metrics database,metric '" + mm.getMetrics().toString()
							+ "'" + ",reason '" + e.getMessage() + "',saved it as file logger.");

					MetricRecorderFactory.getFileRecorder().record(mm.getMetrics());

				}

			} else {
				MetricRecorderFactory.getFileRecorder().record(mm.getMetrics());
			}
		}

		// Returns the input message itself in every case, including non-metric messages and failed
		// saves.
		return message;
	}

}
