/*
 * Mutable settings for indexing one field, read and written as XML by the template marshaller;
 * enum settings start as UNKNOWN, and text and list settings start as null.
 */
package com.evrinex.search.indexer.template.model;

import com.evrinex.search.indexer.template.enums.FieldTermVector;
import com.evrinex.search.indexer.template.enums.IndexMethod;
import com.evrinex.search.indexer.template.enums.StoreInIndex;

import java.util.List;

/**
 * Contains the definitions of our standard index fields.
 *
 */
public class IndexField
{
	public String fieldName = null;
	
	public String displayName = null;
	
	public String analyzerProvider = null;
	
	public String customIndexFieldInfoExtractor = null;
	
	/**
	 * Handler names; in XML each one is a bare, repeated customIndexFieldHandler element.
	 */
	public List<String> customIndexFieldHandlers = null;
	
	public StoreInIndex storeInIndex = StoreInIndex.UNKNOWN;
	
	public IndexMethod howToIndex = IndexMethod.UNKNOWN;
	
	public FieldTermVector fieldTermVector = FieldTermVector.UNKNOWN;
	
	public float boost = 1.0f;
	
	public boolean failOnError = false;	
}
