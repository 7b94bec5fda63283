/*
 * Common view of an extracted page element: its kind, raw content and text.
 */
package com.evrinex.search.generalcontentextractor.chain.htmlparser;

public interface PageField {
	public enum FieldType {
		Title,
		Text,
		Table,
		TableLine
	}
	
	public FieldType getType();
	public Object getContent();
	public String toText();
}
