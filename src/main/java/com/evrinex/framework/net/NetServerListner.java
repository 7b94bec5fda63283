/*
 * Thread that opens the server socket on NetServer's port, then accepts connections until shutdown
 * sets its flag, giving each connection its own NetServerThread. A failure while not shut down is
 * printed and logged, and ends the JVM; after shutdown the thread just returns.
 */
package com.evrinex.framework.net;

import com.evrinex.framework.util.PropertiesManager;

import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

//CHECKSTYLE.OFF: HideUtilityClassConstructor
//CHECKSTYLE.OFF: FinalClass
@SuppressWarnings("unchecked")
public class NetServerListner extends Thread 
//CHECKSTYLE.ON: HideUtilityClassConstructor
//CHECKSTYLE.ON: FinalClass
{
   boolean shutDown;
   NetServer server;
   int port;
   ServerSocket ss;
   //CHECKSTYLE.OFF: VisibilityModifier
   //CHECKSTYLE.OFF: RedundantModifier
   public NetServerListner(NetServer server2)
   //CHECKSTYLE.ON: VisibilityModifier
   //CHECKSTYLE.ON: RedundantModifier
   {
      server = server2;
      setName("NetServerListner");
   }
   
   void shutdown()
   {
      shutDown = true;
   }
   
   @Override
   public void run() 
   {
      try 
      {
         // The second argument is the accept backlog, read from the max-connections property
         // (default 250).
         ss = new ServerSocket(server.port,PropertiesManager.getProperties().getIntProperty(NetConstants.PROP_NET_SERVER_MAX_CONNECTIONS,NetConstants.PROP_NET_SERVER_MAX_CONNECTIONS_DEFAULT));
         Logger.getLogger(NetServerListner.class).info("### Listening @ " + NetServer.hostName+":"+ss.getLocalPort());
         // The flag is checked only between accepts, so a shutdown takes effect once the next
         // connection arrives or accept fails.
         while (!shutDown) 
         {
            Socket s = ss.accept();
            // Each connection gets a read timeout (default 60000 ms) and TCP keep-alive before its
            // thread starts.
            s.setSoTimeout(PropertiesManager.getProperties().getIntProperty(NetConstants.PROP_NET_SERVER_SOCKET_TIMEOUT, NetConstants.PROP_NET_SERVER_SOCKET_TIMEOUT_DEFAULT));
            s.setKeepAlive(true);
            NetServerThread thread = new NetServerThread(server,s);
            thread.start();
         }
      } 
      catch (Exception ex) 
      {
    	 if(!shutDown)
    	 {
	         ex.printStackTrace();
	         Logger.getLogger(NetServerListner.class).error("Stopping Net Server. Unexpected error occured: "+ex.getMessage());
	         System.exit(0);
    	 }
      }
   }
}
