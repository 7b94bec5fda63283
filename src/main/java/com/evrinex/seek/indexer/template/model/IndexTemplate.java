/*
 * Root object that IndexTemplateMarshaller builds from the template XML. It holds index fields,
 * dynamic fields, sorting and taxonomies.
 */
package com.evrinex.seek.indexer.template.model;

import java.util.List;

public class IndexTemplate
{
	String name = null;

	String src = null;

	String out = null;

	String frequency = null;

	public Sorting sorting = null;

	public Taxonomies taxonomies = null;
			
	public List<IndexField> indexFields = null;

	public List<DynamicField> dynamicFields = null;
}
