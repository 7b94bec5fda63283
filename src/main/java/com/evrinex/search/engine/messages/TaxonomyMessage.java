/*
 * Carries an id and a term and converts them to and from XML through one shared XStream instance,
 * whose permissions are set once when the class loads.
 */
package com.evrinex.search.engine.messages;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;

public class TaxonomyMessage
{
	static XStream xstream = new XStream(new DomDriver());
	static {
		// NONE first clears all permissions, so reading accepts only null plus the two listed
		// classes and rejects XML that names any other type.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.allowTypes(new Class[] { TaxonomyMessage.class, String.class });
	}
	
	public String id;
	public String term;


	public TaxonomyMessage(String id, String term)
	{
		this.id = id;
		this.term = term;
	}
	
	public static String toXML(TaxonomyMessage msg) 
	{
		return xstream.toXML(msg); 
	}
	
	public static TaxonomyMessage fromXML(String xml)
	{
		// A root element that maps to a String passes the type check but fails this cast.
		return (TaxonomyMessage)xstream.fromXML(xml);
		                
	}


	/*
	 * for testing
	 */
	public static void main(String argv[])
	{
		try{
			String xml = new String("<TaxonomyMessage><id>someId</id><term>someTerm</term></TaxonomyMessage>");
			TaxonomyMessage msg = TaxonomyMessage.fromXML(xml);
			System.out.println(TaxonomyMessage.toXML(msg));
		} catch (Exception e) { e.printStackTrace(); }
		
	}

}
