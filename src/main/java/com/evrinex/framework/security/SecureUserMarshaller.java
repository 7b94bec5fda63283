/*
 * Converts SecureUser objects to and from XML with one shared XStream set up when the class loads.
 * Reading is limited to a listed set of types, and empty input or a null object yields null
 * without reaching XStream.
 */
package com.evrinex.framework.security;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xstream.IXmlMarshaller;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Date;

public class SecureUserMarshaller implements IXmlMarshaller {

  static final private XStream xstream = new XStream(new DomDriver());

  static {
    // NONE clears every permission first, so only the types added after it can be read back; the
    // order of these calls matters.
    xstream.addPermission(NoTypePermission.NONE);
    xstream.addPermission(NullPermission.NULL);
    xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
    xstream.allowTypes(new Class[] {SecureUser.class, String.class, Date.class});
    xstream.alias(SecureUser.class.getSimpleName(), SecureUser.class);
  }

  @Override
  public Object fromXML(String xml) {
    if (!StringUtil.isEmpty(xml)) {
      return xstream.fromXML(xml);
    }
    return null;
  }

  @Override
  public String toXML(Object object) {
    if (object != null) {
      return xstream.toXML(object);
    }
    return null;
  }
}
