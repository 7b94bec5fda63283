/*
 * Maps template index settings onto Lucene's Field.Index constants, with UNTOKENIZED becoming
 * UN_TOKENIZED.
 */
package com.evrinex.search.indexer.template.enums;

import org.apache.lucene.document.Field;

@Deprecated
public enum IndexMethod {
	/**
	 * UNKNOWN matches no case, so getFieldIndex returns the UN_TOKENIZED default for it.
	 */
	UNKNOWN,
	NO,
	NO_NORMS,
	TOKENIZED,
	UNTOKENIZED;
	
	public Field.Index getFieldIndex() {
		Field.Index returnIndexMethod = Field.Index.UN_TOKENIZED;
		
		switch(this) {
		case NO:
			returnIndexMethod = Field.Index.NO;
			break;
		case NO_NORMS:
			returnIndexMethod = Field.Index.NO_NORMS;
			break;
		case TOKENIZED:
			returnIndexMethod = Field.Index.TOKENIZED;
			break;
		case UNTOKENIZED:
			returnIndexMethod = Field.Index.UN_TOKENIZED;
			break;
		}
		
		return returnIndexMethod;
	}

}
