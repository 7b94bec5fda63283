package com.evrinex.search.common.informationextract.pattern;

public abstract class PatternProcessorChain implements PatternProcessor {
	private final PatternProcessor _nextPattern;
	/**
	 * Each processor builds its own recognizer, so attribute-name state is not shared between
	 * processors in a chain.
	 */
	protected AttribNameRecognizer attribNameRecog = null;
	protected String attribName = null;

	/**
	 * Processors have to have a next processor for pipeline processing.
	 * Last should be null
	 * 
	 * @param nextPattern next processor in the chain, or null for the last one
	 */
	public PatternProcessorChain(PatternProcessor nextPattern) {
		this._nextPattern = nextPattern;
		
		if (attribNameRecog == null) {
			attribNameRecog = new AttribNameRecognizer();
		}
	}
	
	public PatternProcessor getNextPattern(){
		return _nextPattern;
	}

}
