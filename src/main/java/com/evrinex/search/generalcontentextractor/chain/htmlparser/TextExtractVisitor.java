/*
 * Walks htmlparser nodes and turns a page into an ordered list of titles, text runs and tables
 * built from rows and cells. It keeps its own parent chain of TagNode, TableNode, TRNode and
 * TDNode objects: curNode advances on each start tag and steps back when an end tag matches the
 * current node's name. Cell text collects in the TDNode buffer and is added to its row when the
 * cell closes. beginParsing must run before any visit, and getFieldList drops rows with no cell
 * text and tables left with no rows.
 */
package com.evrinex.search.generalcontentextractor.chain.htmlparser;

import java.util.LinkedList;
import java.util.List;

import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.visitors.NodeVisitor;

public class TextExtractVisitor extends NodeVisitor {

	/**
	 * A table's field is added when its start tag is seen, so the table keeps its place among the
	 * surrounding text even though its rows are filled in later.
	 */
	private List<PageField> fieldList;
	
	private  TagNode curNode;
	private TableNode curTable;
	private TRNode curTR;
	private TDNode curTD;
	
	private boolean isNoise = false;
	
	public  TextExtractVisitor() {
		
	}
	
	@Override
	public void beginParsing() {
		fieldList = new LinkedList<PageField>();
		curNode = null;
		curTable = null;
		curTR = null;
		curTD = null;
	}
	
	@Override
	public void visitTag(Tag tag) {
		if(tag != null && tag.getTagName() != null) {
		  // Text is ignored from here until the next script, style or link end tag; a link tag is
		  // closed at once. There is no nesting count, so the first such end tag clears it.
		  if(tag.getTagName().equalsIgnoreCase("script") || 
		     tag.getTagName().equalsIgnoreCase("style") ||
		     tag.getTagName().equalsIgnoreCase("link")) {
			  isNoise = true;
		  }
		
		  TagNode node;
		  if(tag.getTagName().equalsIgnoreCase("table")) {
			  node = new TableNode();
			  // The same TableField object is held by the TableNode, so rows added later show up
			  // in this list entry.
			  fieldList.add(((TableNode)node).getTable());
			  ((TableNode)node).setOriginalTR(curTR);
			  ((TableNode)node).setOriginalTD(curTD);
			  ((TableNode)node).setOriginalTable(curTable);
			  curTable = (TableNode)node;
		  }
		  else if(tag.getTagName().equalsIgnoreCase("tr"))  {
			  node = new TRNode();
			  // A tr outside any table gets no parent table. Text in its cells then fails
			  // checkTable and becomes plain text fields.
			  if(curTable != null) {
				  ((TRNode)node).setParentTable(curTable);
				  curTable.getTable().getTableLineList().add(((TRNode)node).getTableLine());
			  }
			  curTR = (TRNode)node;
		  }
		  else if(tag.getTagName().equalsIgnoreCase("td"))  {
			  node = new TDNode();
			  if(curTR != null) {
				  ((TDNode)node).setParentTR(curTR);
			  }
			  curTD = (TDNode)node;
		  }
		  else
			  node = new TagNode();
		  node.setTagName(tag.getRawTagName());
		  node.setParent(curNode);
	      curNode = node;
	      // self-closing and void tags are closed right away
	      if(tag.getText().endsWith("/") || isVoidTag(tag.getTagName()))
	    	  visitEndTag(tag);
		}
	}
	
	@Override
	public void visitEndTag(Tag tag) {
		if(tag != null && tag.getTagName() != null && curNode != null) {
			if(tag.getTagName().equalsIgnoreCase("script") || 
			     tag.getTagName().equalsIgnoreCase("style") ||
			     tag.getTagName().equalsIgnoreCase("link")) {
				  isNoise = false;
			  }
			  
			// Only an end tag named like the current node pops the chain; any other end tag leaves
			// it as it is.
			if(tag.getTagName().equalsIgnoreCase(curNode.getTagName())) {
				if(curNode instanceof TRNode) {
					curTR = null;
				}
				if(curNode instanceof TDNode) {
					// A cell whose text is only whitespace adds nothing, so a row of empty cells
					// leaves an empty line that getFieldList later drops.
					if((((TDNode)curNode).getSbuffer().toString().trim().length() > 0))
						((TDNode)curNode).getParentTR().getTableLine().getTextList().add(HtmlPageUtils.replaceEntityChar(((TDNode)curNode).getSbuffer().toString())); 
			    	curTD = null;
				}
				if(curNode instanceof TableNode) {
					// Restores the table, row and cell saved at this table's start; all three are
					// null for an outermost table.
					curTable = ((TableNode)curNode).getOriginalTable();
					curTR = ((TableNode)curNode).getOriginalTR();
					curTD = ((TableNode)curNode).getOriginalTD();
				}
				curNode = (TagNode)curNode.getParent();
			}
		}
	}
	
	@Override
	public void visitStringNode(Text string) {
		if(!isNoise && string != null) {
			if(string.getText() != null && string.getText().trim().length() > 0) {
			  // Text inside a table cell is gathered with a leading space for each chunk, so "a"
			  // then "b" give " a b", and it is decoded only when the cell closes.
			  if(checkTable(curNode)) {
				  ((TDNode)curNode).getSbuffer().append(" ");
				  ((TDNode)curNode).getSbuffer().append(string.getText().trim());
			  }
			  else {
				  // Only text whose current node is title becomes a TitleField; text in any other
				  // tag becomes a TextField.
				  if(curNode != null && "title".equalsIgnoreCase(curNode.getTagName()))
				     fieldList.add(new TitleField(HtmlPageUtils.replaceEntityChar(string.getText().trim())));
				  else
					 fieldList.add(new TextField(HtmlPageUtils.replaceEntityChar(string.getText().trim())));
			  }
			}
		}
	}
	
	private static boolean isVoidTag(String name) {
		String[] voidTags = {"area", "base", "br", "col", "embed", "hr", "img", "input",
				"link", "meta", "param", "source", "wbr"};
		for(int i = 0; i < voidTags.length; i++) {
			if(voidTags[i].equalsIgnoreCase(name))
				return true;
		}
		return false;
	}
	
	private boolean checkTable(TagNode node) {
		if(node == null)
			return false;
		else {
			if((node instanceof TDNode)
				&& ((TDNode)node).getParentTR() != null
				&& ((TDNode)node).getParentTR().getParentTable() != null) {
					return true;
			}
			else 
				return false;
		}
	}
	
	/**
	 * Builds a new list on each call, copying only rows that have text into fresh TableFields and
	 * passing other fields through. Returns an empty list if beginParsing never ran.
	 */
	public List<PageField> getFieldList() {
		List<PageField> resultList = new LinkedList<PageField> ();
		if(fieldList == null)
			return resultList;
		for(int i = 0; i < fieldList.size(); i++) {
			PageField field = fieldList.get(i);
			if(field instanceof TableField) {
				TableField table = (TableField)field;
				TableField newTable = new TableField();
				for(int j = 0; j < table.getTableLineList().size(); j++) {
					TableLine line = table.getTableLineList().get(j);
					if(line.getTextList().size() > 0)
						newTable.getTableLineList().add(line);
				}
				if(newTable.getTableLineList().size() > 0)
					resultList.add(newTable);
			}
			else
				resultList.add(field);
		}
		return resultList;
	}

}
