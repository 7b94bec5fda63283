/*
 * Describes one unit of a group and links it to a Conversion. Values move between units of the
 * same group through the group's standard value. Equality and hashing rest on the id, with
 * equality also requiring the group name.
 */
package com.evrinex.seek.common.measurement.unit;

import com.evrinex.framework.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class Unit {
	private String id;
	private String[] aliases;
	private String groupName;
	private Conversion conversion;
	private String symbol;
	boolean caseSensitive = true;
	private String realUnitStr;

	private volatile int hashCode = 0;

	public Unit(String id, String[] aliases, boolean caseSensitive,
			String groupName, Conversion conversion, String symbol) {
		this.id = id;
		this.aliases = aliases;
		this.groupName = groupName;
		this.conversion = conversion;
		this.caseSensitive = caseSensitive;
		this.symbol = symbol;
	}

	/**
	 * Collects every string that names this unit: the id, the non-empty aliases and the symbol if
	 * present. A one-element alias array holding "" adds nothing.
	 */
	public List<String> getKeyList() {
		ArrayList<String> keyList = new ArrayList<String>();
		keyList.add(this.id);
		for (String alias : aliases) {
			if(!"".equals(alias)) {
				keyList.add(alias);
			}
		}
		if(!StringUtil.isEmpty(this.symbol))
			keyList.add(this.symbol);
		// When case does not matter, ids and aliases that begin with an ASCII letter also get an
		// all-upper form and a capitalised form. For example, id "kg" adds "KG" and "Kg".
		if(!caseSensitive){
			char firstC = this.id.charAt(0);
			if((firstC <= 'Z' && firstC >= 'A') || (firstC <= 'z' && firstC >= 'a')) {
				
				keyList.add(this.id.toUpperCase());
				if(this.id.length() > 1)
					keyList.add(Character.toUpperCase(this.id.charAt(0)) + this.id.substring(1));
			}
			for (String alias : aliases) {
				if(!"".equals(alias)) {
					firstC = alias.charAt(0);
					if((firstC <= 'Z' && firstC >= 'A') || (firstC <= 'z' && firstC >= 'a')) {
						
						keyList.add(alias.toUpperCase());
						if(alias.length() > 1)
							keyList.add(Character.toUpperCase(alias.charAt(0)) + alias.substring(1));
					}
				}
			}
		}
		return keyList;
	}

	/**
	 * Retrieve the id
	 * 
	 * @return String
	 */
	public String getId() {
		return id;
	}

	/**
	 * Retrieve the symbol
	 * 
	 * @return String
	 */
	public String getSymbol() {
		return symbol;
	}

	/**
	 * Retrieve the groupName
	 * 
	 * @return String
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * Group names are compared ignoring case. A different group throws ConvertException; an equal
	 * unit returns m itself rather than a copy.
	 */
	public Measurement convert(Measurement m) throws ConvertException {
		String groupFrom = m.getUnit().getGroupName();
		if (!groupFrom.equalsIgnoreCase(this.getGroupName()))
			throw new ConvertException("forbid convert from  " + groupFrom
					+ " to " + this.getGroupName());
		if (m.getUnit().equals(this))
			return m;
		// Goes through the group's standard value: the source unit's convertTo, then this unit's
		// convertFrom.
		double stdVal = m.getUnit().conversion.convertTo(m.getValue());
		return new Measurement(conversion.convertFrom(stdVal), this);
	}

	/**
	 * Group names match ignoring case, but ids must match exactly; hashCode uses the id alone, so
	 * equal units hash alike.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof Unit)
			return ((Unit) obj).getGroupName().equalsIgnoreCase(
					this.getGroupName())
					&& ((Unit) obj).getId().equals(this.getId());
		return false;
	}

	public int hashCode() {
		if (this.hashCode == 0)
			this.hashCode = this.getId().hashCode();
		return this.hashCode;
	}

	public String toString() {
		return this.getId();
	}

	public void setRealUnitStr(String uStr) {
		this.realUnitStr = uStr;
	}
	public String getRealUnitStr() {
		return this.realUnitStr;
	}
	/**
	 * Returns the last space-separated word, e.g. "square feet" gives "feet"; realUnitStr must
	 * have been set first.
	 */
	public String getRealUnitStrLastWord() {
		String str[] = this.realUnitStr.split(" ");
		return str[str.length -1].trim();
	}
}
