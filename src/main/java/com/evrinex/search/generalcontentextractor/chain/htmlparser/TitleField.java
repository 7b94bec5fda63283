package com.evrinex.search.generalcontentextractor.chain.htmlparser;

/**
 * Title text of a page (text inside a <title> tag).
 */
public class TitleField implements PageField {

	private String text;

	public TitleField(String text) {
		this.text = text;
	}

	public Object getContent() {
		return text;
	}

	public FieldType getType() {
		return FieldType.Title;
	}

	@Override
	public String toText() {
		return text;
	}
}
