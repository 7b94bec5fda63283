/*
 * Walks through the text one number at a time. For each number, it tries the MeasurementPatterns
 * in list order from that number, and the first match decides where the measurement ends.
 * AttribNameRecognizer then looks for a name before the number and after the measurement. The
 * measurement is written only if a name was found, and the loop repeats on the remaining text. The
 * loop stops when no number is left or the remainder stops changing. The next processor then
 * receives the last remainder rather than the original input.
 */
package com.evrinex.search.common.informationextract.pattern;

import com.evrinex.search.common.informationextract.attributeextract.AttributeTarget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class MeasurementPatternProcessor extends PatternProcessorChain{
	/**
	 * Matches a number with optional "+", thousands groups and one of: a decimal with exponent, a
	 * decimal, "/denominator" or a mixed fraction. For example, "+1,250.5" and "2 1/2" both match.
	 */
	public static Pattern valuePattern         = 
			Pattern.compile("(\\+)?(\\d+(,\\d{3})*)(((\\.\\d+)((E|e)(\\+|-)?\\d+))|(\\.\\d+)|(/\\d+)|((\\s*-\\s*|\\s+)((\\d+/\\d+))))?");

	private static final Logger LOGGER = Logger.getLogger(MeasurementPatternProcessor.class);

	private List<MeasurementPattern> measmPatternList = new ArrayList<MeasurementPattern>();
	public MeasurementPatternProcessor(PatternProcessor nextPattern){
		super(nextPattern);
		// initialize must run before getPatternList so that the list is filled.
		MeasurementPattern.initialize();
		measmPatternList = MeasurementPattern.getPatternList();
	}
	
	@Override
	public void process(AttributeTarget attribTarg, String extractContext) {
		String backupExtractContext =extractContext;
		try{
			while(extractContext!=null){
				Matcher valMatcher = valuePattern.matcher(extractContext);
				String valStr      = null;
				int startpos       = 0;
				StringBuilder preStr   = null;
				StringBuilder postStr  = null;
				if(valMatcher.find()){
					valStr      = valMatcher.group();
					startpos    = extractContext.indexOf(valStr);
					preStr      = new StringBuilder(extractContext.substring(0, startpos));
					postStr     = new StringBuilder(extractContext.substring(startpos+valStr.length()));
					// Cutting the text to start at the number lets the measurement patterns match
					// from the value itself.
					extractContext         = extractContext.substring(startpos);
					
					MeasurementPattern curPattern = null;
					// The first matching pattern wins, so the order of the list decides between
					// overlapping forms.
					for(Iterator<MeasurementPattern> it = measmPatternList.iterator(); it.hasNext();){
						curPattern = it.next();
						if(curPattern.match(extractContext)){
							postStr = new StringBuilder(extractContext.substring(curPattern.getPostPos()));
							break;
						}
					}
					
					//Has not detected a measurement in the valMatcher,continue to process the next item.
					if("singleMeasurementPattern"==curPattern.name()&&(!curPattern.isMeasmExist())){
						extractContext = postStr.toString();
						// This guard ends the loop when the remainder is the same as in the last
						// pass, because otherwise the loop would repeat the same text forever.
						if(extractContext.equals(backupExtractContext)){
							LOGGER.warn("the text processed will not move on, stop the measurementPattern Process this time,extractContext is:" + extractContext);
							break;
						}
						backupExtractContext = extractContext;
						continue;
					}
					attribNameRecog.matchAttributeName(preStr,postStr);
					attribName = attribNameRecog.getAttributeName();
					extractContext = postStr.toString();
					if(extractContext.equals(backupExtractContext)){
						LOGGER.warn("the text processed will not move on, stop the measurementPattern Process this time ,extractContext is:" + extractContext);
						break;
					}
					backupExtractContext = extractContext;
					if(!attribName.equalsIgnoreCase("UnKnown"))
						curPattern.writeToAttributeTarget(attribTarg, attribName);
					// Resetting the name keeps a later unnamed measurement from inheriting this
					// one's name.
					attribNameRecog.attribNameClean();
				}
				else
					break;
			}
		}
		catch (Exception e){
			e.printStackTrace();
			LOGGER.warn("an exception has been thrown in MeasurementPatternProcessor,extractContext is:" +  extractContext);
		}
		if(getNextPattern()!=null){
			getNextPattern().process(attribTarg, backupExtractContext);
		}
	}
}
