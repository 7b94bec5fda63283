/*
 * Passes startTransaction, commit and rollback down the chain: each link forwards the call only
 * when the next processor is itself transactional, so a call on the head reaches every consecutive
 * transactional link and stops at the first null or plain processor.
 */
package com.evrinex.framework.pipeline.chain;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;

/**
 * Defines refinements to the ProcessorChain object to include transactional behavior by delegating transactions to the next processor in the chain
 * @see ProcessorChain
 */
public abstract class ProcessorChainTransactional extends ProcessorChain {
	
	public ProcessorChainTransactional(Processor nextProcessor) {
		super(nextProcessor);
	}

	/**
	 * An override that does not call super ends the walk at its own link.
	 */
	public void startTransaction() throws ProcessorException{
		if(this.getNextProcessor() != null && this.getNextProcessor() instanceof ProcessorChainTransactional){
			 ((ProcessorChainTransactional)this.getNextProcessor()).startTransaction();
		}
	}
	
	public void commit() throws ProcessorException {
		if(this.getNextProcessor() != null && this.getNextProcessor() instanceof ProcessorChainTransactional){
			((ProcessorChainTransactional)this.getNextProcessor()).commit();
		}
	}
		
	public void rollback() throws ProcessorException {
		if(this.getNextProcessor() != null && this.getNextProcessor() instanceof ProcessorChainTransactional){
			 ((ProcessorChainTransactional)this.getNextProcessor()).rollback();
		}
	}
}
