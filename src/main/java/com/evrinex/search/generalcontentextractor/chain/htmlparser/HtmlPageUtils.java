/*
 * Turns HTML into a list of page fields, into plain text, or into reduced HTML made of title,
 * paragraph, list item and table markup. parse runs TextExtractVisitor over the whole document and
 * returns its field list; parseToText joins each field's text with newlines. parseToHTML instead
 * keeps only the nodes that InnerNodeFilter accepts and rebuilds them through printList,
 * flattening tables into table, tr and td tags. replaceEntityChar decodes character references in
 * extracted text and is used by printList and by the visitor.
 */
package com.evrinex.search.generalcontentextractor.chain.htmlparser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.util.NodeIterator;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class HtmlPageUtils {
	private final static Logger LOGGER = Logger.getLogger(HtmlPageUtils.class);
	
	/**
	 * Returns null when createParser yields null. Otherwise it returns the visitor's list, which
	 * leaves out tables that have no non-empty cells.
	 */
	public static List<PageField> parse(String content) throws ParserException {
		Parser myParser = Parser.createParser(content, "UTF-8");
		if(myParser == null)
			return null;
		TextExtractVisitor visitor = new TextExtractVisitor();
		myParser.visitAllNodesWith(visitor);
		return visitor.getFieldList();
	}

    public static String parseToHTML(String pageContent) throws ParserException{
	    Parser parser=Parser.createParser(pageContent, "UTF-8");
	    return printList(parser.parse(new InnerNodeFilter()));
	}
	
	/**
	 * Returns an empty string when parse returns null. Otherwise each field's text is followed by
	 * one newline, so a title "hello" and a text "b" give "hello\nb\n".
	 */
	public static String parseToText(String pageContent) throws ParserException {
		List<PageField> fs = parse(pageContent);
		if(fs == null)
			return "";
		StringBuffer txt = new StringBuffer();
		for(PageField f : fs) {
			txt.append(f.toText());
			txt.append("\n");
		}
		return txt.toString();
	}
	
	/**
	 * "&amp;" is decoded first, so "&amp;lt;" ends up as "<" through the named replacements below.
	 */
	public static String replaceEntityChar(String content){
		content = content.replace("&amp;", "&");
		content = content.replace("&#59;", ";");
		// Decimal references are decoded by hand: the text between matches is copied and each
		// match is replaced by its character, so "A&#66;C" becomes "ABC". Hexadecimal references
		// do not match this pattern and stay as written.
		Pattern p = Pattern.compile("&#(\\d+);",Pattern.MULTILINE);
		Matcher m = p.matcher(content);
		StringBuffer out = new StringBuffer(content.length());
		int cur = 0, start, end;
		char c;
		while (m.find())
		{
			 start = m.start();
			 end = m.end();
			 String num = m.group(1);
			 int i = Integer.parseInt(num);
			 // Supplementary code points are appended whole; otherwise the char cast keeps only the
			 // low 16 bits. Digits beyond int range make parseInt throw NumberFormatException.
			 c = (char) i;
			 out.append(content.substring(cur, start));
			 if(Character.isSupplementaryCodePoint(i))
				 out.appendCodePoint(i);
			 else
				 out.append(c);
			 cur = end;
		}
		// Copies the tail after the last match; when nothing matched, cur is 0 and the whole
		// string is copied.
		if(cur != content.length())
			out.append(content.substring(cur));
		String result = out.toString();
		
		// Named references are replaced one after another by literal string replacement; any name
		// not listed here is left untouched.
		result = result.replace("&acute;", "´");
		result = result.replace("&brvbar;", "¦");
		result = result.replace("&bull;", "•");
		result = result.replace("&cedil;", "¸");
		result = result.replace("&cent;", "¢");
		result = result.replace("&copy;", "©");
		result = result.replace("&deg;", "°");
		result = result.replace("&divide;", "÷");
		result = result.replace("&frac12;", "½");
		result = result.replace("&frac14;", "¼");
		result = result.replace("&frac34;", "¾");
		result = result.replace("&gt;", ">");
		result = result.replace("&iexcl;", "¡");
		result = result.replace("&iquest;", "¿");
		result = result.replace("&laquo;", "«");
		result = result.replace("&lt;", "<");
		result = result.replace("&macr;", "¯");
		result = result.replace("&micro;", "µ");
		result = result.replace("&nbsp;", " ");
		result = result.replace("&not;", "¬");
		result = result.replace("&para;", "¶");
		result = result.replace("&plusmn;", "±");
		result = result.replace("&quot;", "\"");
		result = result.replace("&reg;", "®");
		result = result.replace("&raquo;", "»");
		result = result.replace("&sect;", "§");
		result = result.replace("&uml;", "¨");
		result = result.replace("&times;", "×");
		result = result.replace("&trade;", "™");
		result = result.replace("&rsquo;", "'");
		result = result.replace("&rdquo;", "\"");
		
		result = result.replace("&ndash;", "-");
		
		result = result.replace("&euro;", "€");
		result = result.replace("&pound;", "£");
		result = result.replace("&yen;", "¥");
		result = result.replace("&curren;", "¤");
		
		
		// Removes every "]]" and every run of two or more semicolons, so "a;;b" becomes "ab" while
		// a single ";" stays.
		result = result.replace("]]", "");
		result = result.replaceAll("(;)+;", "");
		
		return result;
	}
	
	/**
	 * Rebuilds the filtered nodes as simple markup. A node whose text starts with "table" is
	 * written as table, tr and td tags from its children and grandchildren; each row-level child
	 * with children becomes a tr, and each of that child's children becomes one td. Any other node
	 * is wrapped in tags named by its text, with its plain text decoded and trimmed inside.
	 */
	private static String printList(NodeList nodeList) throws ParserException {
	    StringBuffer buffer = new StringBuffer();
	    NodeIterator i = nodeList.elements();
	    while(i.hasMoreNodes()) {
	      Node node = i.nextNode();
	      if(node.getText().toLowerCase().startsWith("table")) {
	    	  if(node.getChildren() != null) {
	    		  buffer.append("<table>");
	    		  NodeIterator itr = node.getChildren().elements();
	    		  while(itr.hasMoreNodes()) {
	    			  Node nodeTR = itr.nextNode();
	    			  if(nodeTR.getChildren() != null) {
	    				  buffer.append("<tr>");
	    				  NodeIterator itd = nodeTR.getChildren().elements();
	    				  while(itd.hasMoreNodes()) {
	    					  Node nodeTD = itd.nextNode();
	    					  buffer.append("<td>");
	    					  buffer.append(replaceEntityChar(nodeTD.toPlainTextString()).trim());
	    					  buffer.append("</td>");
	    				  }
	    				  buffer.append("</tr>");
	    			  }
	    		  }
	    		  buffer.append("</table>");
	    	  }
	    	  // Table nodes are written completely above, so continue keeps them from being
	    	  // wrapped a second time.
	    	  continue;
	      }
	      buffer.append("<" + node.getText() + ">");
	      buffer.append(replaceEntityChar(node.toPlainTextString()).trim());
	      buffer.append("</" + node.getText() + ">");
	    }
	    return buffer.toString();
	}

	public static void main(String[] args) throws Exception {
		if(args.length == 0) {
			String content = "<html><header><title>hello<title></header><body><h1>htmlparser</h1><table><TR><TD> Installation &amp; Maintenance Instructions</TD><TD>b</TD></TR></table></body></html>";
			List<PageField> fields = parse( "<html><header><title>hello<title></header><body><h1>htmlparser</h1><table><TR><TD> Installation &amp; Maintenance Instructions</TD><TD>b</TD></TR></table></body></html>");
			for(PageField f : fields) {
				System.out.println(f.toText());
			}
		}
		else {
			for(String filePath : args) {
				InputStream in = null;
				if(!filePath.startsWith("http://")) {
					File f = new File(filePath);
					if(!f.exists())
						continue;
					in = new FileInputStream(f);
				}
				
				//get the HTML page converted to plain text
				String page = "General: In accordance with man-ufacturer&#161;&#175;s recommendations. Installation & Maintenance Instructions National Gypsum Company";
				String content = parseToText(page);
				System.out.println(content);
				System.out.println("+++++++++++++++++++++++++++");
				if(in != null)
					in.close();
			}
		}
   }

    /**
     * Compares the node's lower-cased text, so title, p and li must match exactly, while any text
     * starting with "table" passes.
     */
    private static class InnerNodeFilter implements NodeFilter
    {
        public boolean accept(Node node)
        {
            String element = node.getText().toLowerCase();
            return ("title".equals(element) ||
                    "p".equals(element) ||
                    "li".equals(element) ||
                    element.startsWith("table")
                    );
        }
    }
}
