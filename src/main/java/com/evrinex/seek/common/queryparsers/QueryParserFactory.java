package com.evrinex.seek.common.queryparsers;

import com.evrinex.framework.exception.FactoryException;

/**
 * Factory to get the proper instance for query parser based on the parser type
 */
public final class QueryParserFactory {
	
	/**
	 * enum to define the type of query parser
	 */
	public static enum QueryParserType {
		UNIT_PARSER,
		CATEGORY_PARSER,
		CATEGORY_BROWSE_PARSER,
		DEFAULT_KEYWORDS_PARSER;
	};
	
	/**
	 * Factory method to get the proper parser based upon the parser type passed
	 * @param queryParseType
	 * @return instance of the IQueryParser type
	 * @throws FactoryException
	 */
	public static final IQueryParser getQueryParser(final QueryParserType queryParseType) throws FactoryException {
		// A null type would make the switch throw NullPointerException, so it is rejected here
		// with FactoryException.
		if (queryParseType == null) {
			throw new FactoryException("Query parse type cannot be null");
		}
		
		// Every call returns a new parser instance. The default branch is reached only by a
		// QueryParserType constant that has no case here.
		switch (queryParseType) {
		case CATEGORY_PARSER:
			return new CategoryQueryParser();	
		case UNIT_PARSER:
			return new UnitParser();
		case DEFAULT_KEYWORDS_PARSER:
			return new DefaultKeywordsParser();
		case CATEGORY_BROWSE_PARSER:
			return new CategoryBrowseQueryParser();
		default:
			throw new FactoryException("Unsupported query parse type");
		}
	}
}
