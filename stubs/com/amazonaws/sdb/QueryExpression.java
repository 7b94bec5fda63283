// Stand-in for the old Amazon SimpleDB Java client library (com.amazonaws.sdb, not served by any
// registry): only the members this code base calls. Domains are stored on this machine by
// com.amazonaws.sdb.AmazonSimpleDBClient.
package com.amazonaws.sdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A SimpleDB query expression, evaluated over the items of one domain:
 * <pre>
 * expression := set { ("intersection" | "union") set } [ "sort" 'name' [ "asc" | "desc" ] ]
 * set        := "not" set | "[" predicate "]" | "(" expression ")"
 * predicate  := and { "or" and }        and := comparison { "and" comparison }
 * comparison := [ "not" ] 'name' op 'value'
 * op         := = | != | &lt; | &gt; | &lt;= | &gt;= | starts-with | does-not-start-with
 * </pre>
 * Every comparison of a predicate names the same attribute; an item matches when one of its
 * values of that attribute satisfies the whole predicate. Values compare as strings. Set
 * operators apply left to right. An empty expression selects every item. Without sort, item
 * names come in ascending order.
 */
class QueryExpression {

	private final List<String> tokens = new ArrayList<String>();
	/** true where the token at the same index was quoted */
	private final List<Boolean> quoted = new ArrayList<Boolean>();
	private int pos;
	private Map<String, Map<String, List<String>>> items;

	QueryExpression(String expression) throws AmazonSimpleDBException {
		tokenize(expression == null ? "" : expression);
	}

	/**
	 * @param items item name to attribute name to values, in item name order
	 * @return the matching item names
	 */
	List<String> evaluate(Map<String, Map<String, List<String>>> items) throws AmazonSimpleDBException {
		this.items = items;
		pos = 0;
		if (tokens.isEmpty())
			return new ArrayList<String>(items.keySet());
		Set<String> result = parseExpression();
		List<String> names = new ArrayList<String>(result);
		if (isWord("sort")) {
			pos++;
			final String name = string();
			final boolean desc = isWord("desc");
			if (desc || isWord("asc"))
				pos++;
			List<String> sorted = new ArrayList<String>();
			for (String item : names) {
				if (sortValue(item, name, desc) != null)
					sorted.add(item);
			}
			Collections.sort(sorted, new Comparator<String>() {
				public int compare(String a, String b) {
					int c = sortValue(a, name, desc).compareTo(sortValue(b, name, desc));
					return desc ? -c : c;
				}
			});
			names = sorted;
		}
		if (pos < tokens.size())
			throw invalid("unexpected '" + tokens.get(pos) + "'");
		return names;
	}

	private Set<String> parseExpression() throws AmazonSimpleDBException {
		Set<String> result = parseSet();
		while (isWord("intersection") || isWord("union")) {
			boolean union = isWord("union");
			pos++;
			Set<String> other = parseSet();
			if (union) {
				result.addAll(other);
			} else {
				result.retainAll(other);
			}
		}
		// keep item name order after a union
		Set<String> ordered = new LinkedHashSet<String>();
		for (String name : items.keySet()) {
			if (result.contains(name))
				ordered.add(name);
		}
		return ordered;
	}

	private Set<String> parseSet() throws AmazonSimpleDBException {
		if (isWord("not")) {
			pos++;
			Set<String> excluded = parseSet();
			Set<String> result = new LinkedHashSet<String>(items.keySet());
			result.removeAll(excluded);
			return result;
		}
		if (isSymbol("(")) {
			pos++;
			Set<String> result = parseExpression();
			expect(")");
			return result;
		}
		expect("[");
		int start = pos;
		String name = null;
		// first pass: find the attribute name and the end of the predicate
		while (pos < tokens.size() && !isSymbol("]")) {
			if (quoted.get(pos) && name == null)
				name = tokens.get(pos);
			pos++;
		}
		int end = pos;
		expect("]");
		if (name == null)
			throw invalid("empty predicate");
		Set<String> result = new LinkedHashSet<String>();
		for (Map.Entry<String, Map<String, List<String>>> item : items.entrySet()) {
			List<String> values = item.getValue().get(name);
			if (values == null)
				continue;
			for (String value : values) {
				pos = start;
				boolean match = predicate(name, value);
				if (pos != end)
					throw invalid("unexpected '" + tokens.get(pos) + "' in predicate");
				if (match) {
					result.add(item.getKey());
					break;
				}
			}
		}
		if (result.isEmpty()) {
			// check the syntax even when no item has the attribute
			pos = start;
			predicate(name, "");
			if (pos != end)
				throw invalid("unexpected '" + tokens.get(pos) + "' in predicate");
		}
		pos = end + 1;
		return result;
	}

	private boolean predicate(String name, String value) throws AmazonSimpleDBException {
		boolean result = and(name, value);
		while (isWord("or")) {
			pos++;
			result = and(name, value) | result;
		}
		return result;
	}

	private boolean and(String name, String value) throws AmazonSimpleDBException {
		boolean result = comparison(name, value);
		while (isWord("and")) {
			pos++;
			result = comparison(name, value) & result;
		}
		return result;
	}

	private boolean comparison(String name, String value) throws AmazonSimpleDBException {
		if (isWord("not")) {
			pos++;
			return !comparison(name, value);
		}
		String attribute = string();
		if (!attribute.equals(name))
			throw invalid("a predicate may only name one attribute ('" + name + "', '" + attribute + "')");
		if (pos >= tokens.size() || quoted.get(pos))
			throw invalid("operator expected after '" + attribute + "'");
		String op = tokens.get(pos++).toLowerCase();
		String operand = string();
		int c = value.compareTo(operand);
		if (op.equals("="))
			return c == 0;
		if (op.equals("!="))
			return c != 0;
		if (op.equals("<"))
			return c < 0;
		if (op.equals(">"))
			return c > 0;
		if (op.equals("<="))
			return c <= 0;
		if (op.equals(">="))
			return c >= 0;
		if (op.equals("starts-with"))
			return value.startsWith(operand);
		if (op.equals("does-not-start-with"))
			return !value.startsWith(operand);
		throw invalid("unknown operator '" + op + "'");
	}

	/**
	 * The smallest value of the attribute for ascending order, the largest for descending; null
	 * when the item has none.
	 */
	private String sortValue(String item, String name, boolean desc) {
		List<String> values = items.get(item).get(name);
		if (values == null || values.isEmpty())
			return null;
		return desc ? Collections.max(values) : Collections.min(values);
	}

	private String string() throws AmazonSimpleDBException {
		if (pos >= tokens.size() || !quoted.get(pos))
			throw invalid("quoted string expected" + (pos < tokens.size() ? " at '" + tokens.get(pos) + "'" : ""));
		return tokens.get(pos++);
	}

	private void expect(String symbol) throws AmazonSimpleDBException {
		if (!isSymbol(symbol))
			throw invalid("'" + symbol + "' expected" + (pos < tokens.size() ? " at '" + tokens.get(pos) + "'" : ""));
		pos++;
	}

	private boolean isSymbol(String symbol) {
		return pos < tokens.size() && !quoted.get(pos) && tokens.get(pos).equals(symbol);
	}

	private boolean isWord(String word) {
		return pos < tokens.size() && !quoted.get(pos) && tokens.get(pos).equalsIgnoreCase(word);
	}

	private AmazonSimpleDBException invalid(String message) {
		return new AmazonSimpleDBException("InvalidQueryExpression: " + message);
	}

	private void tokenize(String s) throws AmazonSimpleDBException {
		int i = 0;
		while (i < s.length()) {
			char ch = s.charAt(i);
			if (Character.isWhitespace(ch)) {
				i++;
			} else if (ch == '\'' || ch == '"') {
				StringBuilder text = new StringBuilder();
				i++;
				while (true) {
					if (i >= s.length())
						throw invalid("unterminated string");
					char c = s.charAt(i);
					if (c == '\\' && i + 1 < s.length()) {
						text.append(s.charAt(i + 1));
						i += 2;
					} else if (c == ch && i + 1 < s.length() && s.charAt(i + 1) == ch) {
						text.append(ch);
						i += 2;
					} else if (c == ch) {
						i++;
						break;
					} else {
						text.append(c);
						i++;
					}
				}
				add(text.toString(), true);
			} else if ("[]()".indexOf(ch) >= 0) {
				add(String.valueOf(ch), false);
				i++;
			} else if ("=!<>".indexOf(ch) >= 0) {
				int j = i + 1;
				if (j < s.length() && s.charAt(j) == '=')
					j++;
				add(s.substring(i, j), false);
				i = j;
			} else {
				int j = i;
				while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "[]()'\"=!<>".indexOf(s.charAt(j)) < 0)
					j++;
				add(s.substring(i, j), false);
				i = j;
			}
		}
	}

	private void add(String token, boolean isQuoted) {
		tokens.add(token);
		quoted.add(Boolean.valueOf(isQuoted));
	}
}
