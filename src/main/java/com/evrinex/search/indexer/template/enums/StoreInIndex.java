/*
 * Maps template storage settings onto Lucene's Field.Store constants.
 */
package com.evrinex.search.indexer.template.enums;

import org.apache.lucene.document.Field;

@Deprecated
public enum StoreInIndex {
	/**
	 * UNKNOWN matches no case, so getFieldStore gives it the NO default.
	 */
	UNKNOWN,
	YES,
	NO,
	COMPRESS;
	
	public Field.Store getFieldStore() {
		Field.Store returnStore = Field.Store.NO;
		
		switch(this) {
		case YES:
			returnStore = Field.Store.YES;
			break;
		case NO:
			returnStore = Field.Store.NO;
			break;
		case COMPRESS:
			returnStore = Field.Store.COMPRESS;
			break;
		}
		
		return returnStore;
	}
}
