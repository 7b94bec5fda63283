/*
 * Holds one table row as a list of cell strings. Its text joins the cells with no separator, so
 * "a" and "b" give "ab", and it is cached after the first call.
 */
package com.evrinex.search.generalcontentextractor.chain.htmlparser;

import java.util.LinkedList;
import java.util.List;

public class TableLine implements PageField {
	
	private List<String> textList = new LinkedList<String>();
	public List<String> getTextList() {
		return textList;
	}
	public void setTextList(List<String> textList) {
		this.textList = textList;
	}
	
	private String txt;

	public Object getContent() {
		return textList;
	}

	public FieldType getType() {
		return FieldType.TableLine;
	}
	
	@Override
	public String toText() {
		if(textList == null)
			return null;
		
		if(txt == null) {
			StringBuffer sb = new StringBuffer();
			for(String s : textList)
				sb.append(s);
			txt = sb.toString();
		}
		return txt;
	}
}
