/*
 * Standard MBean interface for NetServer, exposing its active connection count and ping reply to
 * JMX.
 */
package com.evrinex.framework.net;

public interface NetServerMBean
{
   public int getActiveConnectionCount(); 
   public String ping();
}
