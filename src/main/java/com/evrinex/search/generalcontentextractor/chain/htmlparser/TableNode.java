/*
 * Table node that owns the TableField being filled. It remembers the table, row and cell that were
 * current when it opened, so the visitor can undo the nesting at its end tag.
 */
package com.evrinex.search.generalcontentextractor.chain.htmlparser;

import org.htmlparser.nodes.TagNode;

public class TableNode extends TagNode {
	private TableField table = new TableField();
	private TableNode originalTable;
	private TRNode originalTR;
	private TDNode originalTD;
	
	public TableNode getOriginalTable() {
		return originalTable;
	}
	public void setOriginalTable(TableNode originalTable) {
		this.originalTable = originalTable;
	}
	public TDNode getOriginalTD() {
		return originalTD;
	}
	public void setOriginalTD(TDNode originalTD) {
		this.originalTD = originalTD;
	}
	public TRNode getOriginalTR() {
		return originalTR;
	}
	public void setOriginalTR(TRNode originalTR) {
		this.originalTR = originalTR;
	}
	public TableField getTable() {
		return table;
	}
	public void setTable(TableField table) {
		this.table = table;
	}
}
