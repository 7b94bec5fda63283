package com.evrinex.search.common.informationextract.pattern;

import com.evrinex.search.common.informationextract.attributeextract.AttributeTarget;

/**
 * Defines the basic interface for pattern processors
 * 
 * Subclass PatternProcessorChain implements this interface and core pattern processors should be descendants of it.
 */
public interface PatternProcessor{
	/**
	 * Process the specific pattern in the input string.
	 * @param attribTgt target receiving the extracted attributes
	 * @param inputStr text to process
	 */
	void process(AttributeTarget attribTgt, String inputStr);
}
