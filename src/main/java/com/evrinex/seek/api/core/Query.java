package com.evrinex.seek.api.core;

import com.evrinex.framework.Constants;
import com.evrinex.framework.exception.FactoryException;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.exception.InvalidQueryException;
import com.evrinex.seek.common.queryparsers.IQueryParser;
import com.evrinex.seek.common.queryparsers.QueryParserFactory;
import com.evrinex.seek.common.taxonomy.MappedTaxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.lucene.queryParser.QueryParser;

/**
 * An object representing a query which can be used store, load(from XML) the query
 * 
 * 
 */
public class Query {
	/**
	 * Query params such first and last name need to be delimited. This should be an upper case value - AND, OR. For example, firstname:John AND lastname:Foo
	 */
	public static final String QUERY_PARAMS_DELIMITER_AND = " AND ";
	public static final String QUERY_PARAMS_DELIMITER_OR = " OR ";
	public static final String QUERY_PARAMS_DELIMITER_NOT = " NOT ";
	/**
	 * Regex for String.split. The operator and one space on each side are consumed, e.g. "a AND
	 * b:1" gives ["a", "b:1"]. Lowercase "and" does not split. The operators are lost, so callers
	 * find them again by locating the tokens in the original string.
	 */
	public static final String QUERY_PARAMS_DELIMITER = "( AND )|( OR )|( NOT )";
	
	// category browse query parameter name
	public static final String CATEGORY_BROWSE_PARAM_NAME = "catBrowse";
	// category name query parameter name
	public final static String CATEGORY_NAME_PARAM_NAME = "catName";
	
	// query field name for canonical category
	public final static String CANONICAL_CATEGORY_PARAM = "canonicalcategory";
	// query field name for category id
	public final static String CATEGORY_ID_PARAM = "categoryid";
	
	private int startIndex = 0;
	private int count = 0;
	private String groupBy = null;
	private String query = null;
	private String sortBy = null;
	private String sortOrder = null;
	private boolean includeCount = true;
	private int spreadCutOff = 0;
	private int bin = 0;

	private final static Logger LOGGER = Logger.getLogger(Query.class);
	/**
	 * Shared by every instance and configured once in the static block below.
	 */
	private static final XStream xstream;
	private final static String CATEGORY_PARAM_NAME = "category";
	/**
	 * This is a character class, not a phrase: it splits on any single '{', '[', 'T', 'O', ']' or
	 * '}'. "[1 TO 5]" yields "", "1 ", "", " 5", and empty pieces are skipped later. An uppercase
	 * T or O inside a bound also splits it.
	 */
	private final static String RANGE_VALUES_DELIMITER = "[{\\[TO\\]}]";
	private final static String RANGE_SEPARATOR = " TO ";

	static {
		// All types are denied by default, and then only null, primitives, Query and String are
		// allowed. This means fromXML cannot build any other class from the input.
		xstream = new XStream(new DomDriver());
		// Stored XML has root element "Query", so changing the alias makes XML written with the
		// old alias unreadable.
		xstream.alias("Query", Query.class);
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { Query.class, String.class });
	}

	/**
	 * Constructor - initializes the Query object with the specified info
	 * 
	 * @param startIndex
	 * @param count
	 * @param query
	 * @param groupBy
	 * @param sortBy
	 * @param sortOrder
	 */
	public Query(int startIndex, int count, String query, String groupBy, String sortBy, String sortOrder) {
		// Counting is on, there is no spread cut-off, and bin is 0.
		this(startIndex, count, query, groupBy, sortBy, sortOrder, true, 0, 0);
	}
	
	/**
	 * Constructor - initializes the Query object with the specified info
	 * @param query
	 * @param sortBy
	 * @param includeCount
	 * @param spreadCutOff
	 * @param binSize
	 */
	public Query(String query, String sortBy, boolean includeCount, int spreadCutOff, int binSize) {
		// Paging fields start at 0, and groupBy and sortOrder stay null.
		this(0, 0, query, null, sortBy, null, includeCount, spreadCutOff, binSize);
	}

	/**
	 * Constructor - initializes the Query object with the specified info
	 * 
	 * @param startIndex
	 * @param count
	 * @param query
	 * @param groupBy
	 * @param sortBy
	 * @param sortOrder
	 * @param includeCount
	 * @param spreadCutOff
	 * @param bin
	 */
	public Query(int startIndex, int count, String query, String groupBy, String sortBy, String sortOrder, boolean includeCount, int spreadCutOff, int bin) {
		this.startIndex = startIndex;
		this.count = count;
		this.groupBy = groupBy;
		this.query = query;
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
		this.includeCount = includeCount;
		this.spreadCutOff = spreadCutOff;
		this.bin = bin;
	}

	/**
	 * Creates a Query object based from the input XML string
	 * 
	 * @param xml
	 * @return Query
	 */
	public static Query fromXML(String xml) {
		// Null or empty input gives null rather than an exception.
		if (StringUtil.isEmpty(xml))
			return null;

		// XStream throws for elements that map to types not allowed above.
		return (Query) xstream.fromXML(xml);
	}
	
	/**
	 * Gives the default keywords query defined in the query parameter
	 * @param request
	 * @return String - default query
	 */
	public static String getDefaultQuery(HttpServletRequest request) {
		return getDefaultQuery(request.getParameter("q"));
	}

	/**
	 * Gives the default keywords query defined in the query
	 * @param query
	 * @return String - default query
	 */
	public static String getDefaultQuery(String query) {
		// Keeps the keyword terms (those without a field: prefix), plus the operator after any
		// term that is followed by a keyword. "foo OR bar" gives "foo OR bar", and "foo AND size:5
		// OR bar" gives "foo OR bar".
		if(StringUtil.isEmpty(query))
			return "";
		
		String[] queryParams = query.trim().split(Query.QUERY_PARAMS_DELIMITER);
		
		//Query is invalid
		if(queryParams == null || queryParams.length <= 0)
			return "";
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < queryParams.length; i++) {
			String param = queryParams[i];
			// A field with no value is dropped, together with any operator after it.
			if (param.trim().endsWith(":"))
				continue;

			// Limit 2 splits only at the first colon, so a value may itself contain colons.
			String[] keyValue = param.trim().split(":", 2);
			if (keyValue == null || keyValue.length != 2) {
				sb.append(param);
			}
			boolean isNextParamDefault = false;
			if(i < queryParams.length -1) {
				String nextParam = queryParams[i+1];
				// When the next term is an empty field, no operator follows this term.
				if (nextParam.trim().endsWith(":"))
					continue;
				
				String[] nextKeyValue = nextParam.trim().split(":", 2);
				
				if (nextKeyValue == null || nextKeyValue.length != 2) {
					isNextParamDefault = true;
				}
			}
			
			if (i < queryParams.length -1 && isNextParamDefault) {
				// indexOf finds the first occurrence, so with repeated terms the operator is read
				// from the earliest match.
				int firstIndex = query.indexOf(param);
				int secondIndex = query.indexOf(queryParams[i +1], firstIndex + 1);

				if (firstIndex != -1 && secondIndex != -1 && firstIndex + param.length() < secondIndex) {
					String operator = query.substring(firstIndex + param.length(), secondIndex).trim();
					sb.append(" " + operator + " ");
				}
			}			
			
		}
		return sb.toString();
		
	}
	
	/**
	 * Saves this object as a XML object
	 */
	public String toXML() {
		return xstream.toXML(this);
	}
	
	/**
	 * Converts the Query object to XML string.
	 * 
	 * @param bCompact
	 *            if true, the XML is written in compact form
	 * @return XML value
	 */
	public String toXML(boolean bCompact) {
		// Both the writer and str.toString() use the platform default charset. An IOException is
		// logged and yields an empty string.
		if (bCompact) {
			ByteArrayOutputStream str = null;
			try {
				str = new ByteArrayOutputStream();
				xstream.marshal(this, new CompactWriter(new OutputStreamWriter(str)));
				str.flush();
				return str.toString();
			} catch (IOException e) {
				LOGGER.error("Exception caught while writing query to compact format", e);
			} finally {
				IOUtils.close(str);
			}
			return "";
		} else {
			return toXML();
		}
	}
	
	/**
	 * Gets the offset from which the results should be returned
	 * 
	 * @return offset
	 */
	public int getStartAt() {
		return this.startIndex;
	}

	/**
	 * Gets the count of results to be returned
	 * 
	 * @return count
	 */
	public int getMaxResults() {
		return this.count;
	}
	
	/**
	 * Gets the query param
	 * 
	 * @return query
	 */
	public String getQuery() {
		return this.query;
	}
	
	/**
	 * Get fields belonging to which the results should be grouped
	 * 
	 * @return group by fields
	 */
	public String getGroupBy() {
		return this.groupBy;
	}

	/**
	 * Get fields to be used to sort the results
	 * 
	 * @return sort by fields
	 */
	public String getSortBy() {
		return this.sortBy;
	}

	public String getSortOrder() {
		return this.sortOrder;
	}

	/**
	 * Should the count be included?
	 * 
	 * @return bool
	 */
	public boolean canIncludeCount() {
		return this.includeCount;
	}

	/**
	 * Get the cut off value to be used for spread.
	 * 
	 * @return spread cut off count
	 */
	public int getSpreadCutOff() {
		return this.spreadCutOff;
	}

	/**
	 * Get the bin value.
	 * 
	 * 
	 * @return bin
	 */
	public int getBin() {
		return this.bin;
	}

	/**
	 * Get list of field names passed in the query
	 * 
	 * @param query
	 * @return field names
	 */
	public static ArrayList getFieldNames(String query) throws InvalidQueryException {
		// Returns the field name of each name:value term in query order, duplicates included.
		// Parentheses stay, so "(title:x OR y)" gives ["(title"]. A term ending in ':' throws
		// InvalidQueryException, and null or empty input gives an empty list.
		java.util.ArrayList<String> fieldNames = new ArrayList<String>();
		String[] queryParams = getQueryParameters(query);
		if (queryParams != null) {
			for (int i = 0; i < queryParams.length; i++) {
				if(queryParams[i].contains(":")) {
					String param = queryParams[i];
					if (param.trim().endsWith(":"))
						throw new InvalidQueryException("Query is invalid. q= " + query);
	
					String[] keyValue = param.trim().split(":", 2);
					if (keyValue[0] != null)
						fieldNames.add(keyValue[0]);
				}
			}
		}
		return fieldNames;
	}
	
	/**
	 * Prepare the keywords query param value
	 * 
	 * @param queryStr
	 * @return keywords
	 * @throws InvalidQueryException
	 */
	public static String getKeywords(String queryStr) throws InvalidQueryException {
		// Joins the colon-free terms with single spaces and drops operators, so "foo AND bar OR
		// size:5" gives "foo bar". Null or empty input gives "".
		StringBuilder keyWords = new StringBuilder();
		String[] queryParams = getQueryParameters(queryStr);
		if (queryParams != null) {
			for (int i = 0; i < queryParams.length; i++) {
				if (!queryParams[i].contains(":")) {
					if (keyWords.length() > 0)
						keyWords.append(" ");

					keyWords.append(queryParams[i]);
				}
			}
		}
		return keyWords.toString();
	}

	/**
	 * Collects the name:value parameters of the query into a comma separated list in braces
	 * 
	 * @param queryStr
	 * @return filters
	 * @throws InvalidQueryException
	 */
	public static String getFilterss(String queryStr) throws InvalidQueryException {
		// For "title:foo AND bar OR size:5" this returns "{title:foo,size:5}". Operators and empty
		// fields are dropped, and a query with no such terms gives "{}".
		StringBuilder filters = new StringBuilder();
		filters.append("{");
		String[] queryParams = getQueryParameters(queryStr);
		if (queryParams != null) {
			for (int i = 0; i < queryParams.length; i++) {
				if(queryParams[i].contains(":")) {
					String param = queryParams[i];
					if (param.trim().endsWith(":"))
						continue;
	
					String[] keyValue = param.trim().split(":", 2);
					if (keyValue != null) {
						// A length of 1 means only the opening brace is present, so no comma goes
						// before the first filter.
						if (filters.length() > 1)
							filters.append(",");
	
						filters.append(param.trim());
					}
				}
			}
		}
		filters.append("}");
		return filters.toString();
	}

	public static String[] getQueryParameters(String queryStr) throws InvalidQueryException {
		// Returns null, not an empty array, for null or empty input.
		if(StringUtil.isEmpty(queryStr))
			return null;
		
		String[] queryParams = queryStr.trim().split(Query.QUERY_PARAMS_DELIMITER);
		
		//Query is invalid
		if(queryParams == null || queryParams.length <= 0)
			throw new InvalidQueryException("Query is invalid. q= " + queryStr);
		
		return queryParams;
	}
	
	public static String removeQueryParameter(String queryStr, String parameter) throws InvalidQueryException {
		// Removes the first term starting with "parameter:" together with the operator before it,
		// keeping the one after. For "a:1 AND b:2 OR c:3", removing b gives "a:1 OR c:3" and
		// removing a gives "b:2 OR c:3". An absent parameter returns the input unchanged.
		if(StringUtil.isEmpty(queryStr))
			return "";
		
		String[] queryParams = getQueryParameters(queryStr);
		
		// The colon makes "size" match only the field size, not sizes.
		if(!parameter.endsWith(":"))
			parameter = parameter + ":";
		
		int prevParameterEndIndex = -1;
		int nextParameterStartIndex = -1;
		int paramEndIndex = -1;
		
		for(int i = 0; i < queryParams.length; i++){
			String param = queryParams[i].trim();
			if(param.startsWith(parameter)) {
				if(i != 0) {
					String prevParameter = queryParams[i -1];
					// Positions come from indexOf, i.e. the first occurrence of that text in the
					// query.
					prevParameterEndIndex = queryStr.indexOf(prevParameter) + prevParameter.length(); 
				}
				
				if(i < queryParams.length -1) {
					String nextParameter = queryParams[i+1];
					nextParameterStartIndex = queryStr.indexOf(nextParameter);
				}
				
				paramEndIndex = queryStr.indexOf(parameter) + param.length();
				break;
			}
		}
		
		//parameter doesnt exist
		if(paramEndIndex == -1)
			return queryStr;
		
		if(prevParameterEndIndex == -1) {
			if(nextParameterStartIndex != -1)		
				return queryStr.substring(nextParameterStartIndex).trim();
			else
				return queryStr.substring(paramEndIndex).trim();
		}		
		
		String firstPart = queryStr.substring(0, prevParameterEndIndex).trim();
		String secondPart = queryStr.substring(paramEndIndex).trim(); 

		if(StringUtil.isEmpty(firstPart) || StringUtil.isEmpty(secondPart))
			return firstPart + secondPart;
		else
			return firstPart + " " + secondPart;		
	}
	
	public static String addQueryParameter(String queryStr, String parameter, String value, String delimeter) {
		// Nothing is escaped or validated. The delimiter is inserted as given, so pass
		// QUERY_PARAMS_DELIMITER_AND or similar with its spaces, or later splits will not see it.
		// ("a:1", "b", "2", " AND ") gives "a:1 AND b:2", and an empty query gives "b:2".
		StringBuilder sb = new StringBuilder();
		if (!StringUtil.isEmpty(queryStr)) {
			sb.append(queryStr);
			sb.append(delimeter);
		}
		
		sb.append(parameter);
		sb.append(":");
		sb.append(value);
		
		return sb.toString();
	}

	/**
	 * Runs each parameter of the query through its query parser and rebuilds the query with the original logical operators
	 * 
	 * @param queryStr
	 * @return parsed query
	 * @throws InvalidQueryException
	 */
	public static String preParse(String queryStr) throws InvalidQueryException {
		// Empty input gives "".
		if (StringUtil.isEmpty(queryStr))
			return "";

		StringBuilder parsedQueryBuilder = new StringBuilder();

		String[] queryParams = queryStr.trim().split(Query.QUERY_PARAMS_DELIMITER);
		
		//Query is invalid
		if(queryParams == null || queryParams.length <= 0)
			throw new InvalidQueryException("Query is invalid. q= " + queryStr);

		int firstIndex = 0, secondIndex = 0;
		for (int i = 0; i < queryParams.length; i++) {

			String param = queryParams[i];

			// A term that starts or ends with ':' lacks a field or a value, and fails the whole
			// query.
			if (param.trim().endsWith(":") || param.trim().startsWith(":"))
				throw new InvalidQueryException("Query is invalid. q= " + queryStr);
			
			String parsedParam = null;
			String[] keyValue = param.trim().split(":", 2);
			if (keyValue != null && keyValue.length == 2) {
				// Every '(' is dropped from the value. A value ending in ')' ends up with exactly
				// one ')' at the end, and every other ')' is removed.
				keyValue[1] = keyValue[1].replace("(", "");				
				if(keyValue[1].endsWith(")")) {
					int index = keyValue[1].charAt(keyValue.length - 2);
					if(index == ')') {
						keyValue[1] = keyValue[1].replace(")", "");
					} else {
						keyValue[1] = keyValue[1].replace(")", "");
					}
					keyValue[1] = keyValue[1] + ")";
				} else {
					keyValue[1] = keyValue[1].replace(")", "");
				}

				IQueryParser queryParser = null;

				// pick the parser for the field
				queryParser = getQueryParser(keyValue[0], queryStr);
				if (queryParser == null) {
						LOGGER.warn("Could not get query parser. Query = " + queryStr);
						// The term and the operator after it are left out of the result.
						continue;
				}
				// A '{' or '[' anywhere in the value marks a range query.
				if (keyValue[1].contains("{") || keyValue[1].contains("[")) {
					parsedParam = parseRangeQuery(queryParser, keyValue);
				} else {
					parsedParam = handleNonRangeParameter(queryParser, keyValue);					
				}
			} else {
				parsedParam = handleDefaultQuery(param, queryStr);
			}

			// An empty parse result keeps the raw term.
			if (StringUtil.isEmpty(parsedParam)) {
				parsedParam = param;
			}

			parsedQueryBuilder.append(parsedParam);

			// insert logical operator (AND, OR)
			if (i < queryParams.length - 1) {
				// Each search starts after the previous match, so repeated terms are located in
				// order: in "x AND x OR x" the operators read are AND, then OR.
				firstIndex = queryStr.indexOf(param, secondIndex);
				secondIndex = queryStr.indexOf(queryParams[i + 1], firstIndex + 1);
				String operator = queryStr.substring(firstIndex + param.length(), secondIndex).trim();
				parsedQueryBuilder.append(" " + operator + " ");
			}
		}
		return parsedQueryBuilder.toString();

	}


	/**
	 * handles a default parameter. The parameter has no '''parametername:value''' format.
	 * 
	 * @param param
	 * @param query
	 *            The query being parsed. This is used just for debug purpose
	 * @throws InvalidQueryException
	 */
	private static String handleDefaultQuery(String param, String query) throws InvalidQueryException {
		// Only colon-free terms are accepted here.
		String parsedParam = null;
		if (param.contains(":")) {
			throw new InvalidQueryException("Query is invalid. q= " + query);
		}
		String originalParam = param;
		
		// remove the parenthesis and/or double quotes
		String modifiedParam = stripBracketsAndQuotes(param, true);
		
		// parse the value e.g. re:macro, re:micro* etc
		parsedParam = parseDefaultKeywordQuery(modifiedParam, query);

		// substitute the stripped value with the parsed value
		parsedParam = originalParam.replace(modifiedParam, parsedParam);
		
		return parsedParam;
	}

	private static String parseDefaultKeywordQuery(String param, String query) {
		IQueryParser queryParser = null;
		String parsedParam;
		try {
			// Only the first parsed value is used, escaped for Lucene syntax. If no parser can be
			// created, the value goes through unparsed and unescaped.
			queryParser = QueryParserFactory.getQueryParser(QueryParserFactory.QueryParserType.DEFAULT_KEYWORDS_PARSER);
			List<String> parsedParams = queryParser.parse(null, param);
			parsedParam = QueryParser.escape(parsedParams.get(0));
		} catch (FactoryException e) {
			parsedParam = param;
			LOGGER.warn("Could not get query parser. Query = " + query, e);
		}
		return parsedParam;
	}

	/**
	 * Parse the range queries e.g. offer_group_id:{100000000025_0 TO 10000000000A_0}
	 * 
	 * @param queryParser
	 * @param keyValue
	 * @return
	 */
	private static String parseRangeQuery(IQueryParser queryParser, String[] keyValue) {
		// range query
		String originalRangeValue = keyValue[1];
		// The first non-empty piece feeds the lower bounds and the second the upper bounds. A
		// third piece stops the loop. Each parsed value is escaped.
		String modifiedKey = stripBracketsAndQuotes(keyValue[0], true);
		String modifiedRangeValue = stripBracketsAndQuotes(keyValue[1], true);

		// the order in which the lower and upper range values is important
		String[] values = modifiedRangeValue.trim().split(RANGE_VALUES_DELIMITER);
		List<String> lowerValues = new ArrayList<String>();
		List<String> upperValues = new ArrayList<String>();
		boolean lowerAssigned = false, upperAssigned = false;
		for (String rangeValue : values) {
			if (!StringUtil.isEmpty(rangeValue)) {
				//Parse the range values
				List<String> parsedValues = queryParser.parse(modifiedKey.trim(), rangeValue.trim());
				for(String parsedValue : parsedValues) {
					parsedValue = QueryParser.escape(parsedValue);
					if (!lowerAssigned) {
						lowerValues.add(parsedValue);
					} else if (!upperAssigned) {
						upperValues.add(parsedValue);
					}
				}
				if (!lowerAssigned) {
					lowerAssigned = true;
				} else if (upperAssigned) {
					break;
				} else {
					upperAssigned = true;
				}
			}

		}
		StringBuilder parsedQuery = new StringBuilder();
		// Lower and upper values are paired by index, so the parser must give at least as many
		// upper values as lower ones. Several pairs are OR-ed inside parentheses.
		int i = 0;
		if(lowerValues.size() > 1)
			parsedQuery.append("(");
		
		for(String lower : lowerValues) {
			if(i > 0)
				parsedQuery.append(QUERY_PARAMS_DELIMITER_OR);
			
			//recreate the range value. this is needed for preserving white spaces in the key and value, quotes etc
			String newRangeValue = modifiedRangeValue.startsWith("{") ? "{" : "[";
			newRangeValue += lower.toLowerCase() + RANGE_SEPARATOR + upperValues.get(i).toLowerCase();
			newRangeValue += modifiedRangeValue.endsWith("}") ? "}" : "]";
			// Replacing inside the raw value keeps any quotes or ')' around the range.
			parsedQuery.append(keyValue[0].toLowerCase() + ":" + originalRangeValue.replace(modifiedRangeValue, newRangeValue));
			i++;
		}
		
		if(lowerValues.size() > 1)
			parsedQuery.append(")");
		
		return parsedQuery.toString();
	}

	private static String handleNonRangeParameter(IQueryParser queryParser, String[] keyValue) {
		// handle non-range parameter
		boolean removeQuotes = keyValue[0].startsWith("\"") && keyValue[1].endsWith("\"");
		String modifiedKey = stripBracketsAndQuotes(keyValue[0], removeQuotes);
		String modifiedValue = stripBracketsAndQuotes(keyValue[1], removeQuotes);

		boolean setCategoryValue = false;

		if (modifiedKey.equalsIgnoreCase(CATEGORY_BROWSE_PARAM_NAME)) {
			setCategoryValue = true;
		} else if (modifiedKey.equalsIgnoreCase(CATEGORY_NAME_PARAM_NAME)) {
			// catName is resolved through the taxonomy, and when a category is found its id
			// replaces the value.
			setCategoryValue = true;
			TaxonomyCategory category = parseCategoryNameParameter(keyValue[1]);
			if (category != null) {
				keyValue[1] = category.getId();
				modifiedValue = category.getId();
			}
		}
		
		
		//Parse the parameter value using right query parser
		List<String> parsedValues = queryParser.parse(modifiedKey.trim(), modifiedValue.trim());		
		// For category keys, no parsed value means the value is already an id, and it is emitted
		// as categoryid. Otherwise the key becomes canonicalcategory.
		if (setCategoryValue) {
			if (parsedValues == null || parsedValues.isEmpty()) {
				keyValue[0] = CATEGORY_ID_PARAM;
				// categoryid is pre-parsed. So, set parsedValue to existing
				// modifiedValue
				parsedValues = Arrays.asList(modifiedValue.trim());				
			} else {
				keyValue[0] = CANONICAL_CATEGORY_PARAM;
			}
		}

		StringBuilder parsedQuery = new StringBuilder();
		
		// Several parsed values are OR-ed inside parentheses, e.g. (title:"a" OR title:"b").
		if(parsedValues.size() > 1)
			parsedQuery.append("(");
		
		int i = 0;
		for(String parsedValue : parsedValues) {
			if(i > 0)
				parsedQuery.append(QUERY_PARAMS_DELIMITER_OR);
			
			if (StringUtil.isEmpty(parsedValue)) {
				if (!parsedValue.contains("*")) {
					parsedValue = QueryParser.escape(modifiedValue.trim());
					parsedValue = "\"" + parsedValue + "\"";
				}
				
				parsedQuery.append(keyValue[0].toLowerCase().trim() + ":" + keyValue[1].replace(modifiedValue, parsedValue));
			} else {
				// Values without '*' are escaped and quoted as phrases. Values with '*' stay raw
				// so wildcards still work.
				if (!parsedValue.contains("*")) {
					parsedValue = QueryParser.escape(parsedValue);
					parsedValue = "\"" + parsedValue + "\"";
				}
	
				// The key is lowercased and trimmed, and the replace keeps any brackets or quotes
				// around the value.
				parsedQuery.append(keyValue[0].toLowerCase().trim() + ":" + keyValue[1].replace(modifiedValue, parsedValue.trim()));
			}
			i++;
		}
			
		if(parsedValues.size() > 1)
			parsedQuery.append(")");
		
		
		return parsedQuery.toString();
	}

	private static String stripBracketsAndQuotes(String input, boolean removeQuotes) {
		// Trims, removes every parenthesis anywhere, and when asked, removes one leading and one
		// trailing double quote, so ("a b") becomes a b.
		String modifiedParam = input.trim();
		
		//remove the parenthesis
		if (modifiedParam.contains("("))
			modifiedParam = modifiedParam.replace("(", "");

		if (modifiedParam.contains(")"))
			modifiedParam = modifiedParam.replace(")", "");

		if(removeQuotes) {
			//remove the quotes
			if(modifiedParam.startsWith("\""))
				modifiedParam = modifiedParam.substring(1);

			if(modifiedParam.endsWith("\""))
				modifiedParam = modifiedParam.substring(0, modifiedParam.length() -1);
		}

		
		return modifiedParam;
	}

	private static IQueryParser getQueryParser(String paramName, String query) {
		IQueryParser queryParser = null;
		// Matching is trimmed and case-insensitive. "category" uses CATEGORY_PARSER, catBrowse and
		// catName use CATEGORY_BROWSE_PARSER, and all other fields use UNIT_PARSER. A factory
		// failure is logged and returns null.
		try {
			if (paramName.trim().equalsIgnoreCase(CATEGORY_PARAM_NAME))
				queryParser = QueryParserFactory.getQueryParser(QueryParserFactory.QueryParserType.CATEGORY_PARSER);
			else if ((paramName.trim().equalsIgnoreCase(CATEGORY_BROWSE_PARAM_NAME)) || (paramName.trim().equalsIgnoreCase(CATEGORY_NAME_PARAM_NAME)))
				queryParser = QueryParserFactory.getQueryParser(QueryParserFactory.QueryParserType.CATEGORY_BROWSE_PARSER);
			else
				queryParser = QueryParserFactory.getQueryParser(QueryParserFactory.QueryParserType.UNIT_PARSER);
		} catch (FactoryException e) {
			LOGGER.warn("Could not get query parser. Query = " + query, e);
		}

		return queryParser;
	}

	/**
	 * Looks up a category by its label, given as "label" or "scheme;label" (URL encoded)
	 * 
	 * @param categoryNameParam
	 * @return the category, or null if not found
	 */
	public static TaxonomyCategory parseCategoryNameParameter(String categoryNameParam) {
		TaxonomyCategory category = null;
		// Splitting happens before URL decoding, so an encoded ';' stays in the label. A trailing
		// ';' is dropped by split, so "x;" is read as label x.
		String[] parts = categoryNameParam.split(";");

		String catLabel = null;
		String catScheme = null;
		if ((parts != null) && (parts.length == 1)) {
			// A bare label uses scheme std:oc1.
			catScheme = "std:oc1";
            try {
            catLabel = URLDecoder.decode(parts[0], Constants.DEFAULT_ENCODING);
        	} catch (UnsupportedEncodingException e) {
        		// Falls back to the platform default encoding.
        		catLabel = URLDecoder.decode(parts[0]);
            }
		} else if (parts != null && parts.length == 2) {
			try {
				catScheme = URLDecoder.decode(parts[0], Constants.DEFAULT_ENCODING);
        	} catch (UnsupportedEncodingException e) {
        		catScheme = URLDecoder.decode(parts[0]);
            }
			try {
				catLabel = URLDecoder.decode(parts[1], Constants.DEFAULT_ENCODING);
        	} catch (UnsupportedEncodingException e) {
        		catLabel = URLDecoder.decode(parts[1]);
            }
		} else {
			// More than one ';' gives null.
			return null;
		}

		// An empty label or an unknown scheme gives null.
		if (!StringUtil.isEmpty(catLabel)) {
			MappedTaxonomy taxonomy = TaxonomyCache.getInstance().getTaxonomy(catScheme);
			if (taxonomy != null) {
				category = taxonomy.getCategoryByLabel(catLabel);
			}
		}

		return category;
	}
}
