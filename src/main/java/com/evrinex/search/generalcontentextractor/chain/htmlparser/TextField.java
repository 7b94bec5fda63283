package com.evrinex.search.generalcontentextractor.chain.htmlparser;

/**
 * A run of visible text of a page.
 */
public class TextField implements PageField {

	private String text;

	public TextField(String text) {
		this.text = text;
	}

	public Object getContent() {
		return text;
	}

	public FieldType getType() {
		return FieldType.Text;
	}

	@Override
	public String toText() {
		return text;
	}
}
