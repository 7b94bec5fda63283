/*
 * Cell node that collects the cell's text in a buffer and links to its row, so the visitor can add
 * that text to the row.
 */
package com.evrinex.search.generalcontentextractor.chain.htmlparser;

import org.htmlparser.nodes.TagNode;

public class TDNode extends TagNode {
	private TRNode parentTR;
	private StringBuffer sbuffer = new StringBuffer();
	
	public TRNode getParentTR() {
		return parentTR;
	}
	public void setParentTR(TRNode parentTR) {
		this.parentTR = parentTR;
	}
	public StringBuffer getSbuffer() {
		return sbuffer;
	}
	public void setSbuffer(StringBuffer sbuffer) {
		this.sbuffer = sbuffer;
	}
	
}
