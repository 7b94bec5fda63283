/*
 * Builds, as one string, an HTML script element that defines a JavaScript function which creates a
 * YUI tree view and adds one top-level text node for each key of the map.
 */
package com.evrinex.framework.ui.widget;

import java.util.Hashtable;
import java.util.Iterator;

public class WTreeView {

	public static void init() {
		
	}
	
	public static String render(String name, Hashtable map) {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("<script type=\"text/javascript\">");
		buffer.append("var tree;");
		buffer.append("function WTreeView(name) {tree = new YAHOO.widget.TreeView(name);");
		buffer.append("var root = tree.getRoot();");
		
		// One text node per map key
		Iterator iter = map.keySet().iterator();
		// Nodes appear in the Hashtable's key iteration order, which is not sorted, and map values
		// are never read; each key must be a String or the cast throws ClassCastException.
		while(iter.hasNext()) {
			String node = (String)iter.next();
			buffer.append("new YAHOO.widget.TextNode(\"");
			// Escape for a JavaScript string literal inside a script element
			buffer.append(node.replace("\\", "\\\\").replace("\"", "\\\"").replace("</", "<\\/")
					.replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029"));
			buffer.append("\", root, false);");
		}
		
		
		buffer.append("tree.draw();}");
		buffer.append("</script>");
				
		return buffer.toString();
	}	
}
