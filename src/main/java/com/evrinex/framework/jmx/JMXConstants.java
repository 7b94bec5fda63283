/*
 * Shared JMX settings: the RMI name used at the end of connector URLs, and the port, read once at
 * class load from the package-named property, default 11111.
 */
package com.evrinex.framework.jmx;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.PropertiesManager;

public interface JMXConstants
{
   static final String JMX_SERVER_RMI_NAME = Constants.COMPONENT_NAME + "JMXServer";
   static final int    JMX_PORT = PropertiesManager.getProperties().getIntProperty(JMXConstants.class.getPackage().getName()+".port", 11111);
}
