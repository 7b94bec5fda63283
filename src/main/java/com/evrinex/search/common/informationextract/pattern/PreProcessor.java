/*
 * Loads a table of numeric character codes from a file and a fixed set of named entities into two
 * lookup maps when constructed. As a link in the pattern chain, it replaces HTML entity characters
 * in the incoming text and then passes the cleaned text to the next processor.
 */
package com.evrinex.search.common.informationextract.pattern;

import com.evrinex.search.common.informationextract.attributeextract.AttributeTarget;
import com.evrinex.search.generalcontentextractor.chain.htmlparser.HtmlPageUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class PreProcessor extends PatternProcessorChain {
    private HashMap<String, String> ascCharacters;
	private HashMap<String, String> symbolicCharacters;
	
	public PreProcessor(PatternProcessor nextPattern) throws IOException {
		super(nextPattern);
		ascCharacters = new HashMap<String, String>();
		symbolicCharacters = new HashMap<String, String>();
		initASC();
		initSymbolic();
	}
	
	private void initASC() throws IOException {
		String configFile = "ASC_table.txt" ;
		// The file name is relative, so it is resolved against the process's working directory,
		// and a missing file makes the constructor throw IOException.
		BufferedReader reader = new BufferedReader(new FileReader(configFile));
		String tmp = null;
		String[] asc_chars = null;
		while ((tmp = reader.readLine()) != null) {
			// A line such as "61==" cannot be split on '=' into a code and its character, so it is
			// mapped directly to code 61 and '='.
			if (tmp.contains("==")) {
				ascCharacters.put("61", "=");
				continue;
			}
			// Each line is read as code=character: the text before the first '=' is the key and
			// the text between the first and second '=' is the value.
			asc_chars = tmp.split("=");
			ascCharacters.put(asc_chars[0], asc_chars[1]);
		}
		reader = null;
	}
	
	
	private void initSymbolic() {
		symbolicCharacters.put("quot", "\"");
		symbolicCharacters.put("amp", "&");
		symbolicCharacters.put("rsquo", "'");
		symbolicCharacters.put("rdquo", "\"");
		
		symbolicCharacters.put("deg","Â°");
		symbolicCharacters.put("ndash","-");
		symbolicCharacters.put("nbsp"," ");
	}
	
	
	/**
	 * Numeric codes are looked up first and entity names second, and null is returned when neither
	 * map holds the code.
	 */
	public String getSpecialCharacter(String code) {
		String tmp = ascCharacters.get(code);
		if (tmp == null) tmp = symbolicCharacters.get(code);
		return tmp;
	}

	@Override
	public void process(AttributeTarget attribTarg, String extractContext) {
		// The next link receives only the cleaned text, and when there is no next link the result
		// is dropped.
		String content = HtmlPageUtils.replaceEntityChar(extractContext);
		if (getNextPattern() != null) getNextPattern().process(attribTarg, content);
		
	}
	

}
