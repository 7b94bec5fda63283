/*
 * Table field that holds its rows as TableLine objects. Its text is all rows' text joined with no
 * separator, computed on the first call and then cached.
 */
package com.evrinex.search.generalcontentextractor.chain.htmlparser;

import java.util.LinkedList;
import java.util.List;

public class TableField implements PageField {

	private List<TableLine> tableLineList;
	private String txt = null;

	public TableField() {
		tableLineList = new LinkedList<TableLine>();
	}

	public List<TableLine> getTableLineList() {
		return tableLineList;
	}

	public void setTableLineList(List<TableLine> tableLineList) {
		this.tableLineList = tableLineList;
	}

	public Object getContent() {
		return tableLineList;
	}

	public FieldType getType() {
		return FieldType.Table;
	}
	
	@Override
	public String toText() {
		if(tableLineList == null)
			return null;
		
		// The cached text is not rebuilt, so rows added after the first toText call do not appear
		// in it.
		if(txt == null) {
			StringBuffer sb = new StringBuffer();
			for(TableLine line : tableLineList) {
				sb.append(line.toText());
			}
			txt = sb.toString();
		}
		return txt;
	}
	
	
	
}
