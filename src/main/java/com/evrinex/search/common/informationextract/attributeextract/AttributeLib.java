/*
 * Loads color, material and attribute vocabularies once from an XML file and answers
 * case-insensitive lookups against them. The file path is the root directory, a separator, and the
 * value of the "attributelib.config.file" property. Groups are chosen by their name attribute.
 * Each attribute entry maps its lowercased text and each alias to the entry's original text and to
 * an integer priority. Every lookup lowercases its argument before searching.
 */
package com.evrinex.search.common.informationextract.attributeextract;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.PropertiesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class AttributeLib {
	/**
	 * Built on the first getAttributeLib call and returned on every later call.
	 */
	private	static AttributeLib		singleton;
	private ArrayList<String>       colors=new ArrayList<String>();
	private ArrayList<String>	    materials=new ArrayList<String>();
	/**
	 * Stays null until an "attribute" group is read, so isAttribute and getAttribute need such a
	 * group in the file.
	 */
	private HashMap<String,String>	attributes;
	private HashMap<String,Integer>	attributesPriority= new HashMap<String,Integer>();
	
	
	/**
	 * Any initialization failure is printed and then rethrown wrapped in a new Exception.
	 */
	private AttributeLib() throws Exception{
		try {
			this.initialize();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e);
		}
	}
	
	public static AttributeLib getAttributeLib() throws Exception {
		if (singleton == null) {
			singleton = new AttributeLib();
		}

		return singleton;
	}	
	//TODO:Potentially a scalable bottle neck
	//     when there are many colors
	public boolean isColor(String c) {
		return colors.contains(c.toLowerCase());
	}
		
	public boolean isMaterial(String m){
		return materials.contains(m.toLowerCase());
	}
	//check if string is an Attribute
		public boolean isAttribute(String a){
			return attributes.containsKey(a.toLowerCase());
			
		}
		
	public String getAttribute(String name) {
		
		return attributes.get(name.toLowerCase());
	}
	
	private void initialize() throws Exception{
		String filePath = String.format("%1$s%2$s%3$s", 
			  Constants.ROOT_DIR,
			  File.separator,
			 PropertiesManager.getProperties()
				.getProperty("attributelib.config.file"));	
		Element root=parse(filePath);
		
		List<Element> groups= root.elements("group");
		// Group names are compared ignoring case; groups with any other name are ignored.
		for(Element tmp: groups)
			  if(tmp.attributeValue("name").equalsIgnoreCase("color"))
				  this.initialColor(tmp);
			  else if(tmp.attributeValue("name").equalsIgnoreCase("material"))
				  this.initialMaterial(tmp);
			  else if(tmp.attributeValue("name").equalsIgnoreCase("attribute"))
				  this.initialAttributes(tmp);
	}
	private void initialColor(Element colorRoot){
		List<Element> children=colorRoot.elements();
		ArrayList<String> vals= new ArrayList<String>();
		for(Element tmp:children)
			colors.add(tmp.getText().toLowerCase());
		
	}
	private void initialMaterial(Element materialRoot){
		List<Element> children=materialRoot.elements();
		ArrayList<String> vals= new ArrayList<String>();
		for(Element tmp:children)
			materials.add(tmp.getText().toLowerCase());
	}
	/**
	 * Types 1 to 3 print colors, materials or attribute keys; type 4 prints only the priority
	 * numbers; any other value prints nothing.
	 */
	public void output(int type)
	{
		switch (type){
		case 1:
			for(String tmp:colors)
				System.out.println(tmp);
			break;
		case 2:
			for(String tmp:materials)
				System.out.println(tmp);
			break;
		case 3:
			for(String tmp:attributes.keySet())
				System.out.println(tmp);
			break;
		case 4:
			for(String tmp:attributesPriority.keySet())
				System.out.println(attributesPriority.get(tmp));
		}
		
	}
	public int getPriority(String name){
		// The name is lowercased before lookup, and the stored Integer is unboxed to int.
		return attributesPriority.get(name.toLowerCase());	
	}
	private static Element parse(String path) throws DocumentException
	{
		  File xmlFile = new File(path);
		  SAXReader reader = new SAXReader();
		  try {
			  // External general and parameter entities are turned off before the file is read.
			  reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			  reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  } catch (SAXException e) {
			  // parser does not support these features; continue with its defaults
		  }
		  
		  Document document=reader.read(xmlFile);
		  return document.getRootElement();
		
	}
	private void initialAttributes(Element attributesRoot) throws DocumentException{
		// Only the first attribute group is loaded; later groups return here.
		if(attributes!=null)
			return;
		attributes=new HashMap<String,String>();
		List<Element> children=attributesRoot.elements("attribute");
		String alias=null;
		for(Element tmp:children)
			{
			
			attributes.put(tmp.getText().toLowerCase(), tmp.getText());
			alias=tmp.attributeValue("alias");
			// A missing or non-numeric priority throws NumberFormatException, which ends
			// initialization and reaches the constructor's wrapper.
			int priority=Integer.valueOf(tmp.attributeValue("priority"));
			attributesPriority.put(tmp.getText().toLowerCase(),priority);
			if(alias==null)
				continue;
			// Example: for text "Width" with alias "w,wide", the keys "width", "w" and "wide" all
			// map to "Width" with the same priority. The pieces are not trimmed, so "w, wide"
			// stores " wide".
			if(alias.indexOf(",")>-1)
			{
				String []as = alias.split(",");
				for(String key:as)
					{
					attributes.put(key.toLowerCase(), tmp.getText());
					attributesPriority.put(key.toLowerCase(), priority);
					}
			}
			else{
				attributes.put(alias.toLowerCase(),tmp.getText());
				attributesPriority.put(alias.toLowerCase(), priority);
			}
		}
			
	}

}
