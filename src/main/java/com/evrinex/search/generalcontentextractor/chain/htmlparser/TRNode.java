/*
 * Row node that owns one TableLine for the row's cell texts and links to the table whose
 * TableField lists that line.
 */
package com.evrinex.search.generalcontentextractor.chain.htmlparser;

import org.htmlparser.nodes.TagNode;

public class TRNode extends TagNode {
	private TableLine tableLine = new TableLine();
	
	private TableNode parentTable;
	
	public TableNode getParentTable() {
		return parentTable;
	}
	public void setParentTable(TableNode parentTable) {
		this.parentTable = parentTable;
	}
	public TableLine getTableLine() {
		return tableLine;
	}
	public void setTableLine(TableLine tableLine) {
		this.tableLine = tableLine;
	}
}
