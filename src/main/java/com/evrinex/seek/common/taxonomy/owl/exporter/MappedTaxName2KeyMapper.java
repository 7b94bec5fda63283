/*
 * Holds a fixed two-way lookup between mapped taxonomy display names and their short keys. Both
 * maps are filled once when the class loads. Each pair is entered twice, once in each direction,
 * so any new name or key has to be added to both maps to stay consistent.
 */
package com.evrinex.seek.common.taxonomy.owl.exporter;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps mapped taxonomy names to their short keys and back
 *
 */
public class MappedTaxName2KeyMapper{
	public static final Map<String,String> Name2Key;
	public static final Map<String,String> Key2Name;
	
	static{
		Name2Key=new HashMap<String,String>();
		Name2Key.put("ACAD MEP 2008", "acadmep08");
		Name2Key.put("Omniclass", "oc");
		Name2Key.put("MasterFormat", "mf");
		Name2Key.put("Uniformat II", "u2");
		Name2Key.put("RevitSTR2008", "revitstr08");
		Name2Key.put("RevitMEP2008", "revitmep08");
		Name2Key.put("RevitARC2008", "revitarc08");
			
		Key2Name=new HashMap<String,String>();
		Key2Name.put("acadmep08","ACAD MEP 2008" );
		Key2Name.put("oc","Omniclass");
		Key2Name.put("mf","MasterFormat");
		Key2Name.put("u2","Uniformat II");
		Key2Name.put("revitstr08","RevitSTR2008");
		Key2Name.put("revitmep08","RevitMEP2008");
		Key2Name.put("revitarc08","RevitARC2008");
	}
}
