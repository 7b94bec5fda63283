/*
 * Link of a processor chain that keeps the next processor, fixed at construction, and leaves
 * process to subclasses.
 */
package com.evrinex.framework.pipeline.chain;

import com.evrinex.framework.pipeline.Processor;

/**
 * atomic portion of the message processor chain.  
 */
@SuppressWarnings("unused")
public abstract class ProcessorChain implements Processor {
	private final Processor _nextProcessor;
	public ProcessorChain(Processor nextProcessor){
		_nextProcessor = nextProcessor;
	}
	public Processor getNextProcessor(){
		return _nextProcessor;
	}
}
