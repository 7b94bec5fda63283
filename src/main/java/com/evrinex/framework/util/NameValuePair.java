/*
 * Pairs a name with a value by passing both to Pair.
 */
package com.evrinex.framework.util;

public class NameValuePair<N,V> extends Pair {
	
	public NameValuePair(Object name, Object value) throws Exception {
		super(name, value);
	}	

}
