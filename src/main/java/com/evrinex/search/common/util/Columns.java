/*
 * Names the item attributes used in the search code and pairs each one with a display label. Two
 * static maps give reverse lookup from either the label or the constant's name.
 */
package com.evrinex.search.common.util;

import java.util.HashMap;

public enum Columns {
	
	title("Item-Name"), 
	featuredContent("High-Definition"),
	leedCredits("Leed-Credits"),
	adaCompliant("Ada-Compliant"),
	manufacturer("Manufacturer"),
	contentSource("External-Library"),
	providedBy("Provided-By"),
	feedTitle("Content-Source"),
	downloads("Downloads"),
	material("Material"),
	color("Color"),
	height("Height"), 
	width("Width"),
	type("Item-Type"),
	type_of_glazing("Type-Of-Glazing"),
	cladding("Cladding"),
	connection_type("Connection-Type"),
	interior_finish("Interior-Finish"),
	finish("Finish"),
	window_style("Window-Style"),
	design("Design File"),
	design2d("2D Design File"),
	design3d("3D Design File"),
	spec("Product Specification"),
	brochure("Product Brochure"); 

	String displayName;

	/**
	 * Each label is unique, so the label-to-constant map holds one entry per constant.
	 */
	Columns(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	static HashMap<String, Columns> nameToColumnMap;
	static HashMap<String, Columns> columnToColumnMap;
	/**
	 * An enum's static block runs after all constants are built, so values() is complete here.
	 */
	static
	{
		nameToColumnMap = new HashMap<String, Columns>();
		columnToColumnMap = new HashMap<String, Columns>();
		for ( Columns c : values() )
		{
			nameToColumnMap.put( c.getDisplayName(), c);
			columnToColumnMap.put(c.toString(), c);
		}
	}
	
	/**
	 * Returns null for any label that is not listed, including one with a different case.
	 */
	public static Columns getColumnsFromName( String name )
	{
		return nameToColumnMap.get(name);
	}
	public static Columns getColumn( String column )
	{
		return columnToColumnMap.get(column);
	}
	
	/**
	 * Prints each label with its round-trip lookup, which checks that the label map is complete.
	 */
	public static void main(String argv[])
	{
		for ( Columns c : values() )
		{
			System.out.print(c.getDisplayName() + " - ");
			System.out.println(getColumnsFromName(c.getDisplayName()));
		}
	}
	
}
