/*
 * Converts a Messages-based response to and from XML through one shared XStream instance. The
 * static block sets default security and allowed types, and adds aliases. A custom pretty-print
 * writer emits text that already holds XML without its declaration. fromXML returns null for empty
 * input and casts whatever the stream builds to ServiceResponse.
 */
package com.evrinex.framework.api.response;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.StringUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.Writer;

public class ServiceResponse extends Messages
{
 /**
  * The instance is static and shared by all callers; the DomDriver subclass supplies an XMLWriter
  * for every writer XStream creates.
  */
 protected static final XStream xstream = new XStream(new DomDriver()
 {
  @Override
  public HierarchicalStreamWriter createWriter(Writer out)
  {
   return new XMLWriter(out);
  }
 });
 static
 {
  // Default security is set up first, then only types under com.evrinex.framework are added,
  // which limits what fromXML will build.
  XStream.setupDefaultSecurity(xstream);
  xstream.allowTypesByWildcard(new String[]{"com.evrinex.framework.**"});
  // The aliases make the element names ServiceResponse and Message instead of fully qualified
  // class names.
  xstream.alias("ServiceResponse", ServiceResponse.class);
  xstream.alias("Message", Message.class);
 }

 public ServiceResponse(String id, String name, String description, AbstractMessage.Status status)
 {
  super(id, name, description, status);
 }

 public static ServiceResponse fromXML(String xml)
 {
  if (StringUtil.isEmpty(xml))
  {
   return null;
  }
  // The cast throws ClassCastException if the root element maps to another allowed type.
  return (ServiceResponse) xstream.fromXML(xml);
 }

 public String toXML()
 {
  return xstream.toXML(this);
 }

 private static class XMLWriter extends PrettyPrintWriter
 {
  private XMLWriter(Writer writer)
  {
   super(writer);
  }

  // Text holding an XML document is written raw, without its declaration
  @Override
  protected void writeText(QuickWriter writer, String text)
  {
   if (text != null && text.trim().startsWith("<?"))
   {
    // For text such as <?xml version="1.0"?><a/>, the index finds "?>" and <a/> is written raw on
    // its own line; without "?>" the text goes through normal escaped writing.
    int index = text.indexOf("?>");
    if (index != -1)
    {
     writer.write("\n");
     writer.write(text.substring(index + 2).trim());
     writer.write("\n");
    }
    else
    {
     super.writeText(writer, text);
    }
   }
   else
   {
    super.writeText(writer, text);
   }
  }
 }
}
