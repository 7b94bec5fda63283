/*
 * Picks known color words out of one feature-value text and records each as a "color" attribute.
 * The text is split on whitespace, slash, equals, comma and period, and each distinct color is
 * recorded once, compared in lowercase. The text, with each found lowercase color removed, is then
 * handed to the next processor.
 */
package com.evrinex.search.common.informationextract.pattern;

import com.evrinex.search.common.informationextract.attributeextract.AttributeTarget;
import com.evrinex.search.common.informationextract.attributeextract.Pair;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ColorPatternProcessor extends PatternProcessorChain{
		
	private final static String COLOR = "color";
	/**
	 * This list is static and shared by all instances; it is cleared at the start of each process
	 * call.
	 */
	private final static ArrayList<String> storedColors = new ArrayList<String>();
	private static final Logger LOGGER = Logger.getLogger(ColorPatternProcessor.class);


	public ColorPatternProcessor(PatternProcessor nextPattern) {
		super(nextPattern);
	}

	@Override
	public void process(AttributeTarget attribTarg, String extractContext) {
		
		
		// For example, "Red/Blue, red" splits into "Red", "Blue", "" and "red". Only "Red" and
		// "Blue" are recorded, because the final "red" is a duplicate in lowercase.
		String [] contextTerms = extractContext.split("\\s+|/|=|,|\\.");
		//Currently we will clean the storedColors here, because extractContext is for one feature-value pair
		//storedColors.clear() function should be called before a dedicate colorPatternProcessor object process 
		//a context.
		storedColors.clear();
		String lowerCaseColor = null;
		int i = 0;
		try{
			for(i = 0; i < contextTerms.length; i++){
				lowerCaseColor = contextTerms[i].toLowerCase();
				if(attribNameRecog.isColor(lowerCaseColor)){
					if(!storedColors.contains(lowerCaseColor)){
						Pair<String> colorPair = new Pair<String>(COLOR,contextTerms[i]);
						attribTarg.createSingleAttrib(colorPair);
						storedColors.add(lowerCaseColor);
						extractContext = extractContext.replace(lowerCaseColor, "");
					}
				}
			}
		}
		catch (Exception e){
			// An exception ends the loop early, but the next processor still runs.
			LOGGER.warn("an exception has been thrown in ColorPatternProcessor,contextTerm is:" +  contextTerms[i]);
		}
		if(getNextPattern()!=null){
			getNextPattern().process(attribTarg, extractContext);
		}
	}
}
