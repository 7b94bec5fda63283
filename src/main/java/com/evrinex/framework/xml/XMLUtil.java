package com.evrinex.framework.xml;

import com.evrinex.framework.util.StringUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;

/**  The <code>XMLUtil</code> provides basic functionality to
 *   write a XML document line by line.
 *   This will provide the ability to escape the text, etc.
 */
public final class XMLUtil {

  // class cannot be instantiated
  private XMLUtil() {
  }
  
  
  /** Provides an XML &lt;element element-attributes> tag.
   *   
   *  @param elementName {@link String} of the element name
   *  @param attributes {@link Attributes}
   *  @return A {@link String} representing a tag for the
   *      information.
   */
  public static String startElement(String elementName, Attributes attributes) {
    StringBuffer stringBuffer = partialStartElement(elementName, attributes);
    stringBuffer.append(">");
    return (stringBuffer.toString());
  }

  /** Provides an XML &lt;element element-attributes> tag.
   *   
   *  @param elementName {@link String} of the element name
   *  @param encoding {@link String} of the encoding for the document
   *  @param namespaces Map of namespaces to put onto the root element
   *  @param attributes {@link Attributes}
   *  @return A {@link String} representing a tag for the
   *      information.
   */
  public static String rootElement(String elementName, String encoding, Map namespaces, Attributes attributes) {
    StringBuffer stringBuffer = rootStartElement(elementName, encoding, namespaces, attributes);
    stringBuffer.append(">");
    return (stringBuffer.toString());
  }


  /** Provides an unclosed XML &lt;element element-attributes namespaces tag,
   *  preceded by the XML declaration when an encoding is given.
   *   
   *  @param elementName {@link String} of the element name
   *  @param encoding {@link String} of the encoding for the document
   *  @param namespaces Map of namespaces to put onto the root element
   *  @param attributes {@link Attributes}
   *  @return A {@link StringBuffer} holding the unclosed tag.
   */
  protected static StringBuffer rootStartElement(String elementName, String encoding, Map namespaces, Attributes attributes) {
    StringBuffer stringBuffer = new StringBuffer();

    // The XML declaration is written only when an encoding is given, so a null or empty encoding
    // yields just the tag.
    if (!StringUtil.isEmpty(encoding)) {
      stringBuffer.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>\n");
    }

    stringBuffer.append(partialStartElement(elementName, attributes));

    // Namespace declarations follow the attributes, in the map's iteration order. An empty prefix
    // declares the default namespace with a bare xmlns.
    if (namespaces != null) {
      Iterator iterator = namespaces.keySet().iterator();

      while (iterator.hasNext()) {
        String prefix = (String) iterator.next();
        stringBuffer.append(" xmlns");
        if (!StringUtil.isEmpty(prefix)) {
          stringBuffer.append(":").append(prefix);
        }
        stringBuffer.append("=\"").append(namespaces.get(prefix)).append("\"");
      }
    }

    // This is returned unclosed so that each caller can finish it with ">" or "/>".
    return (stringBuffer);
  }

  
  /** Provides an XML &lt;element element-attributes /> tag.
   *   
   *  @param elementName {@link String} of the element name
   *  @param encoding {@link String} of the encoding for the document
   *  @param namespaces Map of namespaces to put onto the root element
   *  @param attributes {@link Attributes}
   *  @return A {@link String} representing a tag for the
   *      information.
   */
  public static String rootEndElement(String elementName, String encoding, Map namespaces, Attributes attributes) {
    StringBuffer stringBuffer = rootStartElement(elementName, encoding, namespaces, attributes);
    stringBuffer.append("/>");
    return (stringBuffer.toString());
  }

    
  /** Provides an XML &lt;/element> tag.
   *   
   *  @param elementName {@link String} of the element name
   *  @return A {@link String} representing a tag for the
   *      information.
   */
  public static String endElement(String elementName) {
    // The name is neither escaped nor checked.
    return ("</" + elementName + ">");
  }
  
  
  /** Provides an XML &lt;element element-attributes>itemValue&lt;/element> tag.
   *   
   *  @param elementName {@link String} of the element name
   *  @param attributes {@link Attributes}
   *  @param itemValue {@link String} of the value of the element.
   *  @return A {@link String} representing a tag for the
   *      information.
   */
  public static String fullElement(String elementName, Attributes attributes, String itemValue) {
    StringBuffer stringBuffer = partialStartElement(elementName, attributes);
    // An empty or null value produces a self-closing tag, such as <a x="1"/>. Otherwise the value
    // is escaped, while the element name is written as given.
    if (!StringUtil.isEmpty(itemValue)) {
      stringBuffer.append(">").append(escape(itemValue)).append("</").append(elementName).append(">");
    }
    else {
      stringBuffer.append("/>");
    }
    return (stringBuffer.toString());
  }
  

  /** Provides an unclosed XML &lt;element element-attributes tag.
   *   
   *  @param elementName {@link String} of the element name
   *  @param attributes {@link Attributes}
   *  @return A {@link StringBuffer} holding the unclosed tag.
   */
  private static StringBuffer partialStartElement(String elementName, Attributes attributes) {
    StringBuffer stringBuffer = new StringBuffer("<").append(elementName);

    // Null attributes write the bare element name.
    if (attributes != null) {
      for (int i = 0; i < attributes.getLength(); i++) {
        stringBuffer.append(" ");
        // Attribute values are escaped and wrapped in double quotes, while qualified names are
        // written as given.
        stringBuffer.append(attributes.getQName(i)).append("=\"").append(escape(attributes.getValue(i))).append("\"");
      }
    }

    return (stringBuffer);
  }
  
  
  /** Encloses the supplied text in a CDATA block
   * 
   * @param text The text to place inside the CDATA block.
   * @return The description wrapped inside the CDATA block.
   */
  public static String createCDATAElement(String text) {
    // Null or empty text yields an empty string, not an empty CDATA block. Any other text has
    // invalid XML characters removed before it is wrapped.
    return (text == null || "".equals(text)) ? "" : String.format("<![CDATA[%1$s]]>", stripInvalidXML(text).replace("]]>", "]]]]><![CDATA[>"));
  }
  
  
  /** Escapes the supplied {@link String}.
   * 
   * @param input {@link String} to escape 
   * @return String of the same value but escaped.
   */
  public static String escape(String input) {
    String answer = input;

    // Input that StringUtil.isEmpty accepts is returned as it came in.
    if (!StringUtil.isEmpty(input)) {
      // Existing entity references are first swapped for placeholder tokens so the second pass
      // leaves them as they are. For example, "a&amp;b<c" becomes "a3AMP3b<c" and then
      // "a&amp;b&lt;c", not "a&amp;amp;b&lt;c".
      answer = answer.replaceAll("&amp;", "3AMP3");
      answer = answer.replaceAll("&apos;",  "3APOS3");
      answer = answer.replaceAll("&quot;",  "3QUOT3");
      answer = answer.replaceAll("&lt;",  "3LT3");
      answer = answer.replaceAll("&gt;",  "3GT3");

      // The ampersand pass must run first in this block. If it ran after the others, it would turn
      // the "&" of every entity they had just produced into "&amp;".
      answer = answer.replaceAll("[&]|3AMP3", "&amp;");
      answer = answer.replaceAll("[']|3APOS3", "&apos;");
      answer = answer.replaceAll("[\"]|3QUOT3", "&quot;");
      answer = answer.replaceAll("[<]|3LT3", "&lt;");
      answer = answer.replaceAll("[>]|3GT3", "&gt;");
    }

    return (answer);
  }
  

  /** Writes a tag only if the text isn't null or empty
   * 
   * @param writer XMLWriter to use to write the text
   * @param namespace Namespace required for the tag
   * @param name Name of the tag
   * @param text Text value inside of the tag.
   * @throws IOException 
   */
  public static void simpleXMLWriterTag(XMLWriter writer, String namespace, String name, String text) throws IOException {
    // Nothing is written for null or empty text, not even an empty tag.
    if (!StringUtil.isEmpty(text)) {
      writer.startTag(namespace, name);
      writer.text(text);
      writer.endTag();
    }
  }
  
  
  /** Removes un-supported unicode caractors based on the XML 1.0 specification
   * 
   * @see http://www.w3.org/TR/REC-xml/#charsets
   * @param in Input text to strip invalid characters from.
   * @return The text with the invalid characters stripped out.
   */
  public static String stripInvalidXML(String in) {
     StringBuffer out = new StringBuffer();
     
     // Null and empty input both give an empty string.
     if (in != null && !"".equals(in) ) {
         int current;
         
         for(int i = 0; i < in.length(); i++) {
             current = in.codePointAt(i);
             i += Character.charCount(current) - 1;
             // Only tab, line feed, carriage return and the listed ranges are kept, and every
             // other char is dropped. For example, "a", a 0x01 control char, then "b" gives "ab".
             if( (current == 0x9) || 
                 (current == 0xA) || 
                 (current == 0xD) || 
                 ((current >= 0x20) && (current <= 0xD7FF)) || 
                 ((current >= 0xE000) && (current <= 0xFFFD)) || 
                 ((current >= 0x10000) && (current <= 0x10FFFF)) ) {
                 out.appendCodePoint(current);
             }
         }
     } else {
         return "";
     }
     
     return out.toString();
}
  
  
  public static void main( String argv[] ) throws Exception
  {
    // This prints "&apos;&apos;&amp;&lt;&gt;&gt;&lt;&quot;&quot;": existing entities are kept and
    // only the raw characters are escaped.
    System.out.println ( escape("'&apos;&amp;<>&gt;&lt;&quot;\"") );
  }
}
