/*
 * Maps template term-vector settings onto Lucene's Field.TermVector constants, matching them one
 * to one by name.
 */
package com.evrinex.search.indexer.template.enums;

import org.apache.lucene.document.Field;

@Deprecated
public enum FieldTermVector {
	/**
	 * UNKNOWN has no case of its own in getTermVector, so it falls to the NO default.
	 */
	UNKNOWN,
	NO,
	WITH_OFFSETS,
	WITH_POSITIONS,
	WITH_POSITIONS_OFFSETS,
	YES;
	
	public Field.TermVector getTermVector() {
		Field.TermVector returnTermVector = Field.TermVector.NO;
		
		switch(this) {
		case NO:
			returnTermVector = Field.TermVector.NO;
			break;
		case WITH_OFFSETS:
			returnTermVector = Field.TermVector.WITH_OFFSETS;
			break;
		case WITH_POSITIONS:
			returnTermVector = Field.TermVector.WITH_POSITIONS;
			break;
		case WITH_POSITIONS_OFFSETS:
			returnTermVector = Field.TermVector.WITH_POSITIONS_OFFSETS;
			break;
		case YES:
			returnTermVector = Field.TermVector.YES;
			break;
		}
		
		return returnTermVector;
	}
}
