/*
 * An XStream converter for String values: writing replaces each character outside ASCII letters,
 * digits, whitespace and a small punctuation set with a space, keeping the length, while reading
 * returns the element text unchanged, so the filtering is one-way.
 */
package com.evrinex.search.engine.result;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class CDataConverter implements Converter {

	@SuppressWarnings("unchecked")
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		// Any exception, such as a cast failure for a non-String source, is caught and ignored,
		// and the element then gets no value.
		try{
		String str = (String) source;
		// replace every character outside the allowed set with a space
			StringBuffer newstr = new StringBuffer();
			for(int iChar = 0 ; iChar < str.length(); iChar++)
			{
				char ch = str.charAt(iChar);

				// Accented letters, quotes, ampersands and angle brackets all fall outside this
				// set, so "a&b<c" is written as "a b c".
				if ( 	(ch >= 'a' && ch <= 'z') || 
						(ch >= 'A' && ch <= 'Z') || 
						(ch >= '0' && ch <= '9') ||
						Character.isSpace(ch) ||
						ch == '.' ||
						ch == '(' || ch == ')' ||
						ch == '!' || ch == '?' ||
						ch == ',' || ch == ';' || ch == '-' || ch == ':' || ch == '[' || ch == ']')
				{
					newstr.append(ch);				
				}
				else
				{
					newstr.append(' ');				
				}
			}		
			writer.setValue(newstr.toString());
		}catch (Exception ex){}
	}

	@SuppressWarnings("unchecked")
	public boolean canConvert(Class type) {
		return type.equals(String.class);
	}

	@SuppressWarnings("unchecked")
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return reader.getValue();
	}

}
