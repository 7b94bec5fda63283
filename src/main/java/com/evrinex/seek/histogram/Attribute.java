/*
 * Immutable record of one attribute name, its tokenizer and its value text.
 */
package com.evrinex.seek.histogram;

import com.evrinex.seek.indexer.enums.TokenizerEnum;

public class Attribute{
	
	private String name;
	private TokenizerEnum tokenize;
	private String values;
	
	public Attribute(String attrName, TokenizerEnum tokenizer, String attrValues){
		name = attrName;
		tokenize = tokenizer;
		values = attrValues;
	}
	
	public String getName(){
		return name;
	}
	
	public TokenizerEnum getTokenize(){
		return tokenize;
	}
	
	public String getValues(){
		return values;
	}
	
	/**
	 * Line format that Histogram reads back, for example "color:0:red"; the tokenizer is stored as
	 * its enum ordinal.
	 */
	public String getLine(){
		return name + ":" + tokenize.ordinal() + ":" + values;
	}
}
