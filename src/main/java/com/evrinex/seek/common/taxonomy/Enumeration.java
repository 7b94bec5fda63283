/*
 * Holds one enumeration value with its display name and two case-insensitive lookups: hypernyms,
 * the ancestors named in its dotted id, and hyponyms, the values defined beneath it. Keys are
 * lower-cased, while values keep the original case of the last dotted segment.
 */
package com.evrinex.seek.common.taxonomy;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class keeps track of all information of an enumeration
 * 
 */
public class Enumeration {

	static Logger logger = Logger.getLogger(Enumeration.class.getName());

	private String id;
	private String name;
	private HashMap<String, String> hyponyms = new HashMap<String, String>();
	private HashMap<String, String> hypernyms = new HashMap<String, String>();

	public String getId() { return(id); }
	public void setId(String id) { this.id = id; }
	public void setId(HashMap<String, Enumeration> enums, String id) {
		this.id = id;
		String parentId;
		
		// For id "a.b.c" the loop sets the name to "c" and records hypernyms "b" and then "a",
		// each under its lower-cased key. An id with no dot, or with a dot only at the start,
		// becomes its own name and gets no hypernyms.
		int parentIndex = id.lastIndexOf('.');
		if(parentIndex <= 0) {  // no parent -- this must be a parent
			setName(id);
		}
		
		while(parentIndex > 0 ) {
			parentId = id.substring(0, parentIndex);
			// Only the first pass sets the name, and a name that is already set is kept.
			if(this.name == null) {
				this.name = id.substring(parentIndex+1, id.length());
			}
			
			String name = parentId;
			int nextParentId = name.lastIndexOf('.');
			if(nextParentId > 0) {
				name = parentId.substring(nextParentId+1, parentId.length());
			}
			hypernyms.put(name.toLowerCase(), name);
			parentIndex = parentId.lastIndexOf('.');			
		}
		
	}
	
	public String getName() { return(name); }
	public void setName(String name) { this.name = name; }
	
	public HashMap<String, String> getHypernyms() { return(hypernyms); }
	/**
	 * The argument is lower-cased before the lookup, so it must not be null.
	 */
	public String getHypernym(String child) { return(hypernyms.get(child.toLowerCase())); }
	
	public HashMap<String, String> getHyponyms() { return(hyponyms); }
	public String getHyponym(String parent) { return(hyponyms.get(parent.toLowerCase())); }

	public void addHyponym(Map<String, Enumeration> enums, String key, String hyponymDefName) throws TaxonomyException { 
		// The hyponym is keyed by its whole lower-cased definition but stored as its last segment,
		// so "Color.Red" becomes key "color.red" with value "Red".
		int hyponymIndex = hyponymDefName.lastIndexOf('.');
		if(hyponymIndex <= 0) {
			hyponyms.put(hyponymDefName.toLowerCase(), hyponymDefName);
		}
		else {
			hyponyms.put(hyponymDefName.toLowerCase(), hyponymDefName.substring(hyponymIndex+1, hyponymDefName.length()));
		}

		Enumeration parent;
		String parentKey;
		
		// Each ancestor named in key, found in enums by its lower-cased last segment, gets the
		// same hyponym. For key "a.b.c" the calls reach "b" and then "a", and each of those keys
		// has no dot, so the recursion stops there. A missing ancestor throws a TaxonomyException
		// after the earlier ancestors have already been updated.
		int parentIndex = key.lastIndexOf('.');
		while(parentIndex > 0 ) {
			parentKey = key.substring(0, parentIndex);
			
			String searchKey = parentKey;
			int nextParentId = searchKey.lastIndexOf('.');
			if(nextParentId > 0) {
				searchKey = parentKey.substring(nextParentId+1, parentKey.length());
			}
			parent = enums.get(searchKey.toLowerCase());
			if(parent == null) {
				throw(new TaxonomyException("Invalid hyponym defintiion["+key+"]"));
			}
			parent.addHyponym(enums, searchKey, hyponymDefName);
			parentIndex = parentKey.lastIndexOf('.');
		}		
	}

	/**
	 * Stores the hyponym the same way as addHyponym but does not walk up to any ancestor.
	 */
	public void addHyponymIgnoreParent(HashMap<String, Enumeration> enums, String hyponymDefName) throws TaxonomyException { 
		int hyponymIndex = hyponymDefName.lastIndexOf('.');
		if(hyponymIndex <= 0) {
			hyponyms.put(hyponymDefName.toLowerCase(), hyponymDefName);
		}
		else {
			hyponyms.put(hyponymDefName.toLowerCase(), hyponymDefName.substring(hyponymIndex+1, hyponymDefName.length()));
		}
	}

}
