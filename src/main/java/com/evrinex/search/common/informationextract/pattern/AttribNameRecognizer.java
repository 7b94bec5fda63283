/*
 * Finds the attribute name that belongs to a measured value by checking dictionary words next to
 * it. It looks in the text before the value for the word just ahead of a trailing space, colon,
 * equals sign, "is" or "are", and in the text after the value for the first word. A candidate
 * counts only if AttributeLib knows it. The chosen word is blanked out of the StringBuilder it
 * came from and held in attribName until attribNameClean resets it. Callers run
 * matchAttributeName, then getAttributeName, then attribNameClean.
 */
package com.evrinex.search.common.informationextract.pattern;

import com.evrinex.search.common.informationextract.attributeextract.AttributeLib;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AttribNameRecognizer {
	private AttributeLib attribLib = null;
	
	/**
	 * "UnKnown" is the no-name sentinel, which MeasurementPatternProcessor compares
	 * case-insensitively before writing anything.
	 */
	private String attribName  = "UnKnown";
	private String preAttribName = "UnKnown";
	private String postAttribName = "UnKnown";

	//used for attribute name recognition
	private static final String preRegex           = "\\w+\\s*(\\s+|:|=|is|are)\\s*$";
	/**
	 * Skips leading whitespace and takes the first word after the value; for example " inches
	 * wide" gives "inches".
	 */
	private static final String postRegex          = "^\\s*\\w+";
	/**
	 * Pulls the first word out of a pre or post match. For the pre text "Overall Width: ", the pre
	 * match starts at "Width", so the candidate is "Width".
	 */
	private static final String attribStrRegex     = "\\w+";
	//pattern object which corresponds to a specific regex
	private static Pattern prePattern              = null;
	/**
	 * These patterns are static, so only the first constructor call compiles them and later
	 * instances reuse them.
	 */
	private static Pattern postPattern             = null;
	private static Pattern attribStrPattern        = null;
	
	public AttribNameRecognizer(){
		if(attribLib == null){
			try{
				attribLib = AttributeLib.getAttributeLib();
			}catch(Exception e) {
			}
		}
		if(prePattern == null){
			prePattern = Pattern.compile(preRegex);
		}
		if(postPattern == null){
			postPattern = Pattern.compile(postRegex);
		}
		if(attribStrPattern == null){
			attribStrPattern = Pattern.compile(attribStrRegex);
		}		
	}
	//clean the attribute name ,to prepair to process the next feature-value pair
	public void attribNameClean(){
			// preAttribName and postAttribName are not reset here. They are only read after
			// attributeNameRecog returns true, which has just overwritten them.
			attribName  = "UnKnown";
	}
		
	//true -> the matched word is a known attribute name, stored in preAttribName (pre) or postAttribName (post); false -> no attribute name found.
	private boolean attributeNameRecog(StringBuilder inputStr, Pattern correspondPattern, boolean preOrPost){
		Matcher m                 = correspondPattern.matcher(inputStr);
		String matchStr           = null;
		String attribStr          = null;
		if(m.find()){
			matchStr           = m.group();
			// The first word of the match is the candidate. For a pre match this is the word
			// before the separator, and for a post match it is the first word after the value.
			Matcher mAttribStr = attribStrPattern.matcher(matchStr);
			if(mAttribStr.find()){
				attribStr   = mAttribStr.group();
				// A regex match alone is not enough; the word must also be in the attribute
				// dictionary.
				if(attribLib.isAttribute(attribStr)){
					if(preOrPost)
						preAttribName = attribStr;
					else
						postAttribName = attribStr;
					return true;
				}
				else
					return false;
			}
			else
				return false;
		}
		return false;
	}
	
	/**
	 * When only one side yields a known name, that side wins. If neither does, attribName keeps
	 * its current value. For example, with pre priority 2 and post priority 5, the pre name is
	 * chosen.
	 */
	public void matchAttributeName(StringBuilder preStr, StringBuilder postStr){
		boolean preStrMatch = false;
		boolean postStrMatch = false;
		int startpos = 0;
		int prePriority = 0;
		int postPriority = 0;
		
		preStrMatch  = attributeNameRecog(preStr, prePattern, true);
		postStrMatch = attributeNameRecog(postStr, postPattern, false);
		if(preStrMatch && !postStrMatch){        
			attribName = preAttribName;
			// Replacing the name with a space stops it from being read again for the next value
			// once postStr becomes the remaining text. indexOf finds the name's first occurrence.
			startpos = preStr.indexOf(attribName);
			preStr.replace(startpos, startpos + attribName.length(), " ");
		}
		if(!preStrMatch && postStrMatch){
			attribName = postAttribName;
			startpos = postStr.indexOf(attribName);
			postStr.replace(startpos, startpos + attribName.length(), " ");
		}
		if(preStrMatch && postStrMatch){
			prePriority  = attribLib.getPriority(preAttribName);
			postPriority = attribLib.getPriority(postAttribName);
			// Ties go to the word before the value.
			if(prePriority <= postPriority){
				attribName = preAttribName;
				startpos = preStr.indexOf(attribName);
				preStr.replace(startpos, startpos + attribName.length(), " ");
			}
			else{
				attribName = postAttribName;
				startpos = postStr.indexOf(attribName);
				postStr.replace(startpos, startpos + attribName.length(), " ");
			}
		}
	}

	
	/**
	 * This variant considers only the text after the value.
	 */
	public void matchAttributeName(StringBuilder postStr){
		int startpos = 0;
		if(attributeNameRecog(postStr, postPattern, false)){
			attribName = postAttribName;
			startpos = postStr.indexOf(attribName);
			postStr.replace(startpos, startpos + attribName.length(), " ");
		}
	}
	
	public boolean isMaterial(String materialStr){
		return attribLib.isMaterial(materialStr);
	}
	
	public boolean isColor(String colorStr){
		return attribLib.isColor(colorStr);
	}

	public String getAttributeName(){
		return attribName;
	}
}
