/*
 * Template model for one taxonomy entry, made of an id, a label and a term.
 */
package com.evrinex.seek.indexer.template.model;

public class Taxonomy
{
	public String id = null;
	
	public String label = null;
	
	public String term = null;
}
