/*
 * Turns a map of attribute names and values into a query string in one of two syntaxes, chosen by
 * the configured persister class.
 */
package com.evrinex.framework.util;

import java.util.Map;

public final class PersistenceUtil {
	
	private PersistenceUtil() {
		
	}
	
	/**
	 * Builds a MySQL or non-MySQL persister query
	 * @param searchAttributeValuePairs
	 * @return query string
	 */
	public static String buildQuery(Map<String,String> searchAttributeValuePairs) {
		String query = "";
		if(searchAttributeValuePairs!=null) 
		{
			boolean isFirst = true;
			boolean isMySql = true;

			// MySQL syntax is used only when com.evrinex.persister names the MySQL persister; the
			// property must be set, since compareTo is called on it.
			isMySql=(PropertiesManager.getProperties().getProperty("com.evrinex.persister").compareTo("com.evrinex.framework.persistence.MySQLObjectPersister") == 0);

			for(Map.Entry<String, String> searchAttibuteValuePair : searchAttributeValuePairs.entrySet())
			{
				if(searchAttibuteValuePair!=null) 
				{
					String key=searchAttibuteValuePair.getKey();
					String value=searchAttibuteValuePair.getValue();
					// Entries with an empty key or value are skipped and add no separator.
					if(StringUtil.isEmpty(key)==false && StringUtil.isEmpty(value)==false) 
					{
						if (isFirst) 
						{
							isFirst = false;
						} 
						else if(isMySql)
							query += "AND ";						        				
						else
							query += " INTERSECTION ";
						// For {a=x, b=y'z} this gives "a='x' AND b='y''z' " for MySQL, else ["a"
						// ="x"] INTERSECTION ["b" ="y'z"], in the map's iteration order.
						if(isMySql)
						{
							query+=key;
							query+="='";
							// escape the value so it cannot end the SQL string literal
							query+=value.replace("\\", "\\\\").replace("'", "''");
							query+="' ";
						}
						else 
						{
							query+="[\"";
							query+=key;
							query+="\" =\"";
							// Backslashes are doubled first, so the ones added to escape quotes
							// are not doubled again.
							query+=value.replace("\\", "\\\\").replace("\"", "\\\"");
							query+="\"]";
						}
					}
				}
			}
		}
		return query;
	}

}
