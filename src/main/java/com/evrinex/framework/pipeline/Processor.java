package com.evrinex.framework.pipeline;

import com.evrinex.framework.pipeline.message.Message;

/**
 * Interface for Pipeline message processor.  Specific implementations should implement method process on implementations of Message objects.
 */
public interface Processor {
	/**
	 * Failures are signalled by throwing ProcessorException; the returned message is the result.
	 */
	public Message process(Message m) throws ProcessorException;
}
