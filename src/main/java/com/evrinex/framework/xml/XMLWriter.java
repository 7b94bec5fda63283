/*
 * Streams XML text to a Writer one call at a time, keeping just enough state to close tags, indent
 * lines and declare namespaces. Callers start a document, then nest startTag, attribute, text or
 * cdsect and endTag calls, and finish with endDocument and close. A start tag is left open so
 * attributes can still be added. Whichever call writes next first closes it with ">", or endTag
 * turns it into "/>". The innermost element sits in currentElement and its ancestors on
 * elementStack, while indentBuilder grows by one indent per level. A namespace needs a prefix from
 * setPrefix before a tag or attribute can use it.
 */
package com.evrinex.framework.xml;

import com.evrinex.framework.util.StringUtil;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class XMLWriter implements Closeable, Flushable {

  private class QualifiedName
  {
    /**
     * The name as written into the tag, including any "prefix:" part, so endTag can repeat it
     * without looking the prefix up again.
     */
    public String name;
    /**
     * The namespace URI, or null for an unqualified element.
     */
    public String namespace;
    
    public QualifiedName (String name, String namespace)
    {
      this.name = name;
      this.namespace = namespace;
    }
  }
  
  private Writer writer;
  /**
   * Set by startDocument and cleared by endDocument. Every writing call except close and flush
   * requires it.
   */
  private boolean inDocument;
  /**
   * True while "<name" and its attributes have been written but the closing ">" has not, which is
   * the only time attribute may be called.
   */
  private boolean inElement;
  private boolean formatted = true;
  /**
   * True when the last thing written was an end tag followed by a line break, so the next end tag
   * starts a fresh line and must be indented.
   */
  private boolean newline;
  /**
   * The innermost open element, or null at the root level. It is not itself on elementStack.
   */
  private QualifiedName currentElement;
  
  // Character used for generated namespace prefixes
  private int prefixChar = 0x41;

  private String indent = "   ";
  private int indentlen = indent.length();
 
  private StringBuilder indentBuilder = new StringBuilder();
  /**
   * Holds the elements enclosing currentElement, outermost at the bottom.
   */
  private Stack<QualifiedName> elementStack = new Stack<QualifiedName>();
  /**
   * Maps each namespace URI to its prefix. An empty prefix means the default namespace.
   */
  private Map<String, String> namespaceMap = new HashMap<String, String>();
  /**
   * Namespaces passed to setPrefix whose xmlns declarations have not yet been written. The next
   * startTag writes them and then empties the list.
   */
  private List<String> namespaceInitialList = new ArrayList<String>();
  
  public XMLWriter( String filename ) throws IOException
  {
    // Opens the file for overwrite rather than append, using UTF-8 encoding.
    writer = new OutputStreamWriter( new FileOutputStream( filename, false ), "UTF-8" );
  }
  
  /**
   * An encoding that OutputStreamWriter does not support fails here with an IOException.
   */
  public XMLWriter( OutputStream outStream, String encoding ) throws IOException
  {
    writer = new OutputStreamWriter(outStream, encoding);
  }
    
  /**
   * Uses the given Writer as it is, and close will close it.
   */
  public XMLWriter( Writer writer ) throws IOException
  {
    this.writer = writer;
  }
  
  public void flush() throws IOException {
    writer.flush();
  }
  
  /**
   * Does not end open elements, so endDocument must come first for well-formed output.
   */
  public void close() throws IOException {
    writer.flush();
    writer.close();
  }
  
  /**
   * Both arguments must be non-null. Since endDocument clears inDocument, a new document can be
   * started again later.
   */
  public void startDocument( String encoding, Boolean standalone )
          throws IOException, IllegalArgumentException, IllegalStateException {

    if (inDocument)
      throw new IllegalStateException("A document can only be started when the XmlWriter has just been initialized");

    if (!encoding.equalsIgnoreCase("utf-8"))
      throw new IllegalArgumentException("The XMLWriter does not support character encodings other than UTF-8");
    
    
    // The declaration echoes the caller's spelling of the encoding, for example "UTF-8" or
    // "utf-8".
    writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\" standalone='" + (standalone.booleanValue()?"yes":"no") + "'?>");
    if (formatted)
      writer.write("\n");
    
    inDocument = true;
  }
  
  
  /**
   * Writes the markup unescaped. Unlike text, it does not need an open element.
   */
  public void writeXML(String xml ) throws IOException {
    if (!inDocument)
      throw new IllegalStateException("A document can only be started when the XmlWriter has just been initialized");
    
    if (inElement)
    {
      inElement = false;
      if (formatted)
      {
        writer.write(">\n");
      }
      else
        writer.write('>');
    }

    writer.write(xml);
  }
  
  
  public void endDocument()
          throws IOException, IllegalArgumentException, IllegalStateException {
    
    if (!inDocument)
       return;
    
    // Unnest all of the tags
    while (currentElement != null)
      endTag();

    inDocument = false;
  }
  
  
  public void setPrefix( String prefix, String namespace )
          throws IOException, IllegalArgumentException, IllegalStateException {
    // A later call for the same namespace replaces its prefix.
    namespaceMap.put(namespace, prefix);
    namespaceInitialList.add(namespace);
    
  }
  
  
  /**
   * Returns the prefix corresponding to the given namespace, or null if
   * not found.
   * 
   * @param namespace
   *          Namespace URI
   * @param generatePrefix
   *          Whether to generate a prefix when none is defined
   * @return Corresponding prefix (or null)
   */
  String getPrefix( String namespace, boolean generatePrefix ) throws IllegalArgumentException {
    if (namespaceMap.containsKey(namespace))
      return namespaceMap.get(namespace);
    else if (generatePrefix)
    {
      // Each generated prefix comes from prefixChar, which then moves to the next character, so
      // two namespaces never get the same generated prefix.
      String prefix = new String( new byte[] {(byte)prefixChar++} );
      namespaceMap.put(namespace, prefix);
      return prefix;
    }
    else
      return null;
  }
    
  public int getDepth() {
    // Counts only the ancestors of the current element. For example, with feed and then entry
    // open, this returns 1.
    return elementStack.size(); //when level equals 0 then we are depth one;
  }

  /**
   * Reads the innermost open element, so an element must be open.
   */
  public String getNamespace() {
    return currentElement.namespace;
  }

  public String getName() {
    return currentElement.name;
  }
  
  public XMLWriter startTag( String namespace, String name )
          throws IOException, IllegalArgumentException, IllegalStateException {
    if (!inDocument)
      throw new IllegalStateException("Cannot start a tag when the document has not been started");

    // A new start tag begins a line, so an end tag written straight after this element's text
    // stays on the same line, unindented.
    newline = false;

    if (inElement)
    {
      inElement = false;
      if (formatted)
      {
        writer.write(">\n");
      }
      else
        writer.write('>');
    }
    
    // Saves the parent before it is replaced, and endTag restores it.
    if (currentElement != null)
      elementStack.push(currentElement);
    
    if (namespace != null && namespace.length() > 0)
    {
      if (namespaceMap.containsKey(namespace))
      {
        String tmpName = namespaceMap.get(namespace);
        if(!StringUtil.isEmpty(tmpName))
          tmpName = tmpName + ":" + name;
        else
          tmpName = name;
        currentElement = new QualifiedName (tmpName, namespace); // this will be used by endTag to save tag characters
      } else {
        // Prefixes are never generated here. A namespace without a prefix from setPrefix is
        // rejected.
        throw new IllegalArgumentException("Supplied namespace (" + namespace + ") has not prefix defined for it.");
      }
    } else {
      currentElement = new QualifiedName (name, null); // this will be used by endTag to save tag characters
    }
    
    
    // Writes the indent for this level, then deepens it for children. endTag trims it again before
    // writing the closing tag.
    if (formatted) {
      writer.write(indentBuilder.toString());
      indentBuilder.append(indent);
    }

    writer.write("<" + currentElement.name);
    inElement = true;
        
    // Pending declarations go onto the first start tag written after setPrefix. In main that tag
    // is feed, which therefore carries both xmlns attributes.
    if(namespaceInitialList.size() > 0) {
      for(String ns: namespaceInitialList)
      {
        // An empty prefix is written as a default xmlns declaration.
        if(namespaceMap.get(ns).length() == 0)
          writer.write(" xmlns=\"" + ns +"\"");
        else
          writer.write(" xmlns:"+ namespaceMap.get(ns)+"=\"" + ns+"\"");
      }
      namespaceInitialList.clear();
   }
    return this;
  }

  
  public XMLWriter startTag( String name ) throws IOException, IllegalArgumentException, IllegalStateException {
    return startTag( null, name );
  }

  
  public XMLWriter attribute( String namespace, String name, String value )
          throws IOException, IllegalArgumentException, IllegalStateException {
    if (!inDocument)
      throw new IllegalStateException("Cannot write an attribute when the document has not been started");

    if (!inElement)
      throw new IllegalStateException("Cannot write an attribute when an element has not just been started");

    if (namespace != null && namespace.length() > 0)
    {
      if (namespaceMap.containsKey(namespace))
      {
        String tmpName = namespaceMap.get(namespace);
        if(!StringUtil.isEmpty(tmpName))
          tmpName = tmpName + ":" + name;
        else
          tmpName = name;
        writer.write(" " + tmpName);
      } else {
        throw new IllegalArgumentException("Supplied namespace (" + namespace + ") has not prefix defined for it.");
      }
    } else {
      writer.write(" " + name);
    }

    // The value is escaped, so "a<b" is written as "a&lt;b", while entities already in the value
    // are left alone.
    writer.write("=\"" + XMLUtil.escape(value) + "\"");
    return this;
  }
  
  
  public XMLWriter attribute(String name, String value)
          throws IOException, IllegalArgumentException, IllegalStateException {
    return attribute( null, name, value );
  }

  
  public XMLWriter endTag()
          throws IOException, IllegalArgumentException, IllegalStateException {
    
    if (!inDocument)
      throw new IllegalStateException("Cannot write an end tag when the document has not been started");

    if (currentElement == null)
      throw new IllegalStateException("There is no matching start tag to close with");
    
    if (formatted) {
      // Shrinks the indent back to the level of the element being closed, before anything is
      // written.
      indentBuilder.setLength(indentBuilder.length() - indentlen);
      
    }
    
    if (inElement)
    {
      writer.write("/>");
      inElement = false;
    }
    else
    {
      // Indent the end tag only when it starts on a new line
      if (formatted && newline)
      {
          writer.write(indentBuilder.toString());
          newline = false;
      }
      writer.write("</" + currentElement.name + ">");
    }

    if (formatted) {
       writer.write("\n");
        newline = true;
    }
    else
       newline = false;
    
    // Restores the parent as the current element, or marks the root level once the stack is empty.
    if (elementStack.size() > 0) {
      currentElement = elementStack.pop();
    } else {
       currentElement = null;
    }
    
    return this;
  }

  
  public XMLWriter text( String text ) throws IOException, IllegalArgumentException, IllegalStateException {

    if (!inDocument)
      throw new IllegalStateException("Cannot write text until a document has been started and you are in an element");
    
    // Text is allowed only inside an element, whether or not its start tag is still open.
    if (!inElement && currentElement == null)
      throw new IllegalStateException("Cannot write text into the root level of a document");
    
    // Closes the start tag without a line break, so the text directly follows ">".
    if (inElement) {
      writer.write(">");
      inElement = false;
    }

    text = XMLUtil.escape(text);
    
    if (text != null) 
      writer.write(text);
    
    return this;
  }
  

  public XMLWriter text( char[] buf, int start, int len ) throws IOException, IllegalArgumentException, IllegalStateException {
    return text(new String(buf, start, len));
  }
  
  
  public XMLWriter cdsect( String text ) throws IOException, IllegalArgumentException, IllegalStateException {
    
    if (!inDocument)
      throw new IllegalStateException("Cannot write CDATA until a document has been started and you are in an element");
    
    if (!inElement && currentElement == null)
      throw new IllegalStateException("Cannot write CDATA into the root level of a document");
    
    if (inElement) {
      writer.write(">");
      inElement = false;
    }
    
    // The text is written unchanged between the CDATA markers.
    writer.write("<![CDATA[" + text + "]]>");
    
    return this;
  }
  
  
  public void comment( String text ) throws IOException, IllegalArgumentException, IllegalStateException {
    if (!inDocument)
        throw new IllegalStateException("Cannot write a comment until the document has been started.");
    if (inElement)
    {
      writer.write(">");
      inElement = false;
    }
    
    writer.write("<!--" + text + "-->");
  }

  
  public XMLWriter innerXml( String xml ) throws IOException, IllegalArgumentException, IllegalStateException {
    
    if (!inDocument)
      throw new IllegalStateException("Cannot write CDATA until a document has been started and you are in an element");
    
    if (!inElement && currentElement == null)
      throw new IllegalStateException("Cannot write CDATA into the root level of a document");
    
    if (inElement) {
      writer.write(">");
      inElement = false;
    }
    
    // Inserted unescaped, then followed by a line break when formatting is on.
    writer.write(xml);

    if(formatted)
       writer.write("\n");
    return this;
  }
  
  
  public void entityRef( String text ) throws IOException, IllegalArgumentException, IllegalStateException {
  }

  
  public void processingInstruction(String text) throws IOException, IllegalArgumentException, IllegalStateException {
  }
  
  
  public void docdecl(String text) throws IOException, IllegalArgumentException, IllegalStateException {
  }
  
  
  public void ignorableWhitespace(String text) throws IOException, IllegalArgumentException, IllegalStateException {
  }
  
  
  public void setFeature( String name, boolean state ) throws IllegalArgumentException, IllegalStateException {
  }
  
  
  public boolean getFeature( String name ) {
    return false;
  }
  
  
  public void setProperty (String name, Object value ) throws IllegalArgumentException, IllegalStateException{
    // A null value turns formatting off. A String sets the indent unit and turns formatting on.
    // Change it only while no element is open, because endTag trims indentlen characters from
    // indentation built with the earlier unit.
    if (name.equals("SERIALIZER INDENTATION"))
    {
      if (value == null)
        formatted = false;
      else
      {
        if (!(value instanceof String))
          throw new IllegalArgumentException("SERIALIZER INDENTATION requires a string parameter");
        indent = (String) value;
        indentlen = indent.length();
        formatted = true;
      }
    }
  }
  
  
  public Object getProperty (String name) {
    return null;
  }
  
  
  public static void main (String[] args)
  {
    XMLWriter writer = null;
    try {
      
      writer = new XMLWriter( "test.xml" );
      writer.startDocument( "utf-8", false );
      writer.setPrefix( "A","urn:example-com:partatom" );
      writer.setPrefix( "", "http://www.atompub.org/1.0");
      writer.startTag( "feed" );
      
      writer.startTag( "entry" );
      
      writer.startTag( "id" );
      writer.text( "XYZ123" );
      writer.endTag(); // </id>
  
      writer.startTag( "author" );
      writer.startTag( "name" );
      writer.text( "Jane Sample" );
      writer.endTag(); // </name>
      writer.endTag(); // </author>
  
      writer.startTag( "summary" );
      writer.text( "% & < > ; :" );
      writer.endTag(); // </summary>
      
      writer.startTag( "link" );
      writer.attribute( "rel", "web" );
      writer.attribute( "href", "www.google.com" );
      writer.endTag(); // </link>
  
      writer.startTag( "content" );
      writer.attribute( "type", "text/html" );
      writer.cdsect( "<head>test</head><body>Hello World ... &/%;-:</body>" );
      writer.endTag(); // </content>
  
      // The namespace was mapped to "A" above, so this element is written as "<A:part" and closed
      // as "</A:part>".
      writer.startTag( "urn:example-com:partatom", "part" );
      writer.attribute( "type", "generic" );
      
      writer.startTag( "urn:example-com:partatom", "partno" );
      writer.attribute( "rel", "manuf" );
      writer.text( "XYZ" );
      writer.endTag();
      
      writer.startTag( "urn:example-com:partatom", "manuf" );
      writer.text( "Sample Works Ltd." );
      writer.endTag();
      
      writer.startTag( "attribute" );
      // Writes "<data>somedata</data>" as raw markup inside attribute, without escaping.
      writer.innerXml( "<data>somedata</data>" );
      writer.endTag(); // </attribute>
      
      writer.endTag(); // </part>
      
      writer.endTag(); // </entry>
      
      writer.endTag(); // </feed>
    
      // All tags are already closed here, so this only clears the document state.
      writer.endDocument();
    } catch (Exception ex)
    {
      ex.printStackTrace(System.out);
    }
    
    try
    {
    writer.flush();
    writer.close();
    } catch (Exception ex) {
      ex.printStackTrace(System.out);
    }
  }
}
