package com.evrinex.search.common.informationextract.pattern;

import com.evrinex.search.common.informationextract.attributeextract.AttributeTarget;
import com.evrinex.search.common.informationextract.attributeextract.Pair;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class MaterialPatternProcessor extends  PatternProcessorChain{

	private final static String MATERIALNAME = "material";
	/**
	 * Static and cleared on each call, so duplicates are only suppressed within one context.
	 */
	private final static ArrayList<String> storedMaterial = new ArrayList<String>();
	private static final Logger LOGGER = Logger.getLogger(MaterialPatternProcessor.class);


	public MaterialPatternProcessor(PatternProcessor nextPattern){
		super(nextPattern);
	}
	
	@Override
	public void process(AttributeTarget attribTarg, String extractContext) {
		// Splits on whitespace only, so "oak," stays one term with the comma attached.
		String [] contextTerms = extractContext.split("\\s+");
		//Currently we will clean the storedMaterial here, because extractContext is for one feature-value pair
		//storedMaterial.clear() function should be called before a dedicate materialPatternProcessor object process 
		//a context.
		storedMaterial.clear();
		String lowerCaseStr = null;
		int i = 0;
		try{
			for(i = 0; i < contextTerms.length; i++){
				lowerCaseStr = contextTerms[i].toLowerCase();
				if(attribNameRecog.isMaterial(lowerCaseStr)){
					if(!storedMaterial.contains(lowerCaseStr)){
						// The stored value keeps the term's original case. Duplicates are checked
						// in lower case.
						Pair<String> materialPair = new Pair<String>(MATERIALNAME,contextTerms[i]);
						attribTarg.createSingleAttrib(materialPair);
						//storedMaterial should be a number of words that appeared in the name of materials
						//This should be more flexible and customized
						storedMaterial.add(lowerCaseStr);
						// String.replace removes every literal occurrence of the term, including
						// inside longer words.
						extractContext = extractContext.replace(contextTerms[i], "");
					}
				}

			}
		}
		catch (Exception e){
			LOGGER.warn("an exception has been thrown in MaterialPatternProcessor,contextTerm is:" +  contextTerms[i]);
		}
		if(getNextPattern()!=null){
			getNextPattern().process(attribTarg, extractContext);
		}
		
	}

}
