/*
 * Template model that pairs a dynamic object name with its IndexField; the numeric unit defaults
 * to empty text.
 */
package com.evrinex.seek.indexer.template.model;

public class DynamicField
{
	public String dynamicobject = null;

	public IndexField field = null;

	public String numericunit = "";
}
