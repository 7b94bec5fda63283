/*
 * Works out a listening port and a server name, registers the built-in command handlers and starts
 * a NetServerListner thread that accepts client connections. Handlers are stored under lower-cased
 * names in commandHandlers, while commandHandlersList keeps the order they were registered in for
 * the help output. Each inner handler writes its reply to the connection's DataOutputStream, and
 * the shutdown handler goes through onShutdown to the listener before exiting the JVM.
 * NetServerMBean exposes the connection count and the ping reply to JMX, and init must run after
 * construction for anything to listen.
 */
package com.evrinex.framework.net;

import com.evrinex.framework.Constants;
import com.evrinex.framework.Initializer;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PingResponse;
import com.evrinex.framework.util.Properties;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StopWatch;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
* A command shell served over TCP/IP.
*/
public class NetServer implements NetServerMBean
{

   static Logger logger = Logger.getLogger(NetServer.class);
   public static String STANDARD_SUCCEESS_MESSAGE = "Command Successful";
   public static String STANDARD_FAILURE_MESSAGE = "Command Failed";
   public static final String COMMAND_WHOAMI = "WhoAmI";
   public static final String COMMNAD_SHUTDOWN = "Shutdown";
   public static final String COMMAND_HELP = "help";
   public static final String COMMAND_THREAD_DUMP = "ThreadDump";
   public static final String COMMAND_MEMORY_USAGE = "MemUsage";
   public static final String COMMAND_GC = "gc";
   public static final String COMMAND_PING = "Ping";
   public static final String COMMAND_VERSION="Version";
   /**
    * Static, and overwritten by the no-argument constructor; the int constructor leaves the
    * current value, which the listener's startup log then prints.
    */
   static String hostName ="Unknown: ";
   /**
    * Set by the shutdown handler just before onShutdown; being static, it is shared by every
    * NetServer in the JVM.
    */
   protected static boolean shutDown;   
   /**
    * Raw map from lower-cased command name to its handler, so each lookup needs a cast.
    */
   HashMap commandHandlers = new HashMap();
   /**
    * Lower-cased names in registration order; the help handler walks this list.
    */
   ArrayList commandHandlersList = new ArrayList();
   NetServerListner listener;
   boolean prompt = true;	
   int port;
   String instance;
   String serverName;
   //CHECKSTYLE.OFF: VisibilityModifier
   volatile int activeConnectionCount;
   //CHECKSTYLE.ON: VisibilityModifier
   private Date startTime = null;
      
   public NetServer()
   {
       // The 'port' system property takes precedence over the properties file, whose default is
       // 1111; a non-numeric value throws NumberFormatException out of the constructor.
       String portStr = System.getProperty("port");
       if(portStr == null)
       {
           port =PropertiesManager.getProperties().getIntProperty(NetConstants.PROP_NET_SERVER_PORT, NetConstants.PROP_NET_SERVER_PORT_DEFAULT);
           Logger.getLogger(NetServer.class).info("No port specified either through system property 'port' or throung properties file, so defaulting..");
       }
       else
       {
           port=Integer.parseInt(portStr);
       }
       
      hostName = HttpUtils.getLocalHostName();
      serverName = System.getProperty("component");
      // Without a 'component' property the name is host plus port, taken before any instance
      // offset, for example myhost-1111.
      if(serverName == null)
         serverName = hostName + "-" + port;
      instance = System.getProperty("instance");
      if(instance != null && instance.length() > 0)
      {
    	  // Instance numbers start at 1, so instance 1 keeps the base port, and instance 3 with
    	  // base 1111 listens on 1113.
    	  port = port + (Integer.parseInt(instance) - 1);
    	  int i = 1;
         try
         {
        	// find the numbered host name that resolves to this machine
        	for(; ;i++)
        	{
        		InetAddress addr = InetAddress.getByName(serverName+i);
        		if(addr.getHostAddress().equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress()) ||
        			addr.getHostAddress().equalsIgnoreCase("127.0.0.1"))break;
        	} 
        	Logger.getLogger(NetServer.class).info("Detected my server as "+serverName+i);
        	// For example, component app matched at app2 with instance 3 gives app2-3.
        	serverName = serverName + i + "-" + instance;
         }
         catch(Exception e)
         {
        	// Any failure here, including no numbered name resolving, is logged and then exits the
        	// JVM with status 0.
        	Logger.getLogger(NetServer.class).error("Could not find any host name entry for "+serverName+i+". Please have DNS fixed and start the server");
        	System.exit(0);
         }
      }
      // Base time for the uptime reported by onPing.
      startTime = new Date();
   }

   public NetServer(int prt)
   {
      // Skips every property and DNS lookup, so serverName stays null and hostName keeps whatever
      // was last set.
      port = prt;
      startTime = new Date();
   }
   
   public int getActiveConnectionCount()
   {
      return activeConnectionCount;
   }
   
   public String ping()
   {
      return onPing();
   }
   
   //CHECKSTYLE.OFF: RedundantModifier
   public void registerCommand(String commandName,INetServerCommandHandler commandHandler)
   //CHECKSTYLE.ON: RedundantModifier
   {
      // Names are lower-cased for both structures; registering the same name twice replaces the
      // handler but adds a second list entry, so help prints that usage twice.
      commandHandlers.put(commandName.toLowerCase(),commandHandler);
      commandHandlersList.add(commandName.toLowerCase());
   }
   
   protected String onPing()
   {
       PingResponse pingResp = new PingResponse();
       pingResp.startTime = startTime;
       // Whole minutes by integer division: 150000 ms of uptime gives 2.
       pingResp.upTimeInMinutes = (new Date().getTime() - startTime.getTime())/(60 * 1000);
       return pingResp.toXML();
   }
   
   protected void onShutdown()
   {
      // Only sets the listener's flag; the listener sees it after its blocked accept returns.
      listener.shutdown();
   }
   
   protected void initCommandMap()
   {
      // The order of these calls is the order in which help lists the commands.
      registerCommand(COMMAND_HELP,new CommandHandlerHelp());
      registerCommand(COMMAND_WHOAMI,new CommandHandlerWhoAmI());
      registerCommand(COMMNAD_SHUTDOWN,new CommandHandlerShutdown(this));
      registerCommand(COMMAND_THREAD_DUMP,new CommandHandlerThreadDump());
      registerCommand(COMMAND_PING,new CommandHandlerPing(this));
      registerCommand(COMMAND_VERSION, new CommandHandlerVersion(this) );
      registerCommand(COMMAND_MEMORY_USAGE, new CommandHandlerMemUsage(this) );
      registerCommand(COMMAND_GC, new CommandHandlerGC(this));
   }
   
   protected void init()
   {
      // Initializer runs first, and handlers are registered before the listener thread starts
      // accepting connections.
      Initializer.init();
      initCommandMap();
      Logger.getLogger(NetServer.class).info("### Starting server: " + serverName + " ###");
      listener = new NetServerListner(this);
      listener.start();
   }
   
   public String getHostName()
   {
      return hostName;
   }
   
   public String getServerName()
   {
      return serverName;
   }
   
   public static void main(String[] argv) throws Exception
   {
      // Entry point using the property- and DNS-driven constructor; init starts the listener
      // thread, so main returns while that thread keeps the JVM alive.
      NetServer server = new NetServer();
      server.init();
   }

   //CHECKSTYLE.OFF: RedundantModifier
   public class CommandHandlerHelp implements INetServerCommandHandler
   //CHECKSTYLE.ON: RedundantModifier
   {
      public String usage()
      {
         return "Help - prints the avalibale command list";
      }
      
      public void execute(String[] params,DataOutputStream ds) throws IOException
      {
         // Each usage line ends in \r\n; the closing Quit line has no line ending.
         ds.writeBytes("!! Supported Commands:\r\n");
         Iterator iter = commandHandlersList.iterator();
         while(iter.hasNext())
         {
        	String command = (String)iter.next();
            // Each name in the list has a map entry, because registerCommand always adds to both.
            ds.writeBytes(((INetServerCommandHandler)commandHandlers.get(command)).usage());
            ds.writeBytes("\r\n");
         }
         ds.writeBytes("Quit - ends the curent session");
      }
   }

   //CHECKSTYLE.OFF: HiddenField
   //CHECKSTYLE.OFF: RedundantModifier
   public class CommandHandlerWhoAmI implements INetServerCommandHandler
   //CHECKSTYLE.ON: HiddenField
   //CHECKSTYLE.ON: RedundantModifier
   {
      public String usage()
      {
         return "WhoAmI - Tells you the current server name";
      }
      
      public void execute(String[] params,DataOutputStream ds) throws IOException
      {
         // Writes Constants.COMPONENT_NAME, not the serverName worked out by the constructor.
         ds.writeBytes(Constants.COMPONENT_NAME);
      }
   }

   //CHECKSTYLE.OFF: HiddenField
   //CHECKSTYLE.OFF: RedundantModifier
   public class CommandHandlerShutdown implements INetServerCommandHandler
   //CHECKSTYLE.ON: HiddenField
   //CHECKSTYLE.ON: RedundantModifier
   {
      NetServer server;
      
      public CommandHandlerShutdown(NetServer server2)
      {
         server = server2;
      }
      
      public String usage()
      {
         return "Shutdown - Shutdowns the Netserver gracefully";
      }
      
      public void execute(String[] params,DataOutputStream ds) throws IOException
      {
    	  // Only a console opened on this machine (telnet localhost PORT) may stop the server
    	  InetAddress peer = ((NetServerThread)Thread.currentThread()).s.getInetAddress();
    	  if(!peer.isLoopbackAddress())
    		  throw new IOException("Shutdown refused from " + peer);
    	  try
    	  {
 	          StopWatch watch = new StopWatch();
	          shutDown = true;
	          // onShutdown only flags the listener; System.exit is what ends the process, so
	          // nothing is written back to the client.
	          server.onShutdown();
	          Logger.getLogger(NetServer.class).info("Shutdown took "+watch.getTimeElapsed() + " ms");
	          System.exit(0);
    	  }
    	  catch(Exception e)
    	  {
    		  // If shutdown fails it is only logged; execute returns normally and writes no reply.
    		  Logger.getLogger(NetServer.class).error("Shutdown failed",e);
    	  }
      }
   }
   
   //CHECKSTYLE.OFF: HiddenField
   //CHECKSTYLE.OFF: RedundantModifier
   public class CommandHandlerThreadDump implements INetServerCommandHandler
   //CHECKSTYLE.ON: HiddenField
   //CHECKSTYLE.ON: RedundantModifier
   {
      public String usage()
      {
         return "ThreadDump - Dump the threads stack to std out";
      }
      
      public void execute(String[] params,DataOutputStream ds) throws IOException
      {
    	  try
    	  { 
	         // Snapshot of every live thread's stack; the dump goes to the log at error level, and
	         // nothing is written to the client.
	         Map st = Thread.getAllStackTraces();
	         StringBuffer buffer = new StringBuffer();
	         Iterator iter = st.entrySet().iterator();
	         while(iter.hasNext()) 
	         {
	             Map.Entry e = (Map.Entry) iter.next();
	             StackTraceElement [] el = (StackTraceElement[])e.getValue();
	             Thread t = (Thread)e.getKey(); 
	             // A non-daemon main thread gives a header like "main"  prio=5 Thread id=1
	             // RUNNABLE, with two spaces where the daemon word would be.
	             buffer.append("\"" + t.getName() + "\"" + " " +(t.isDaemon() ? "daemon" : "") + 
	           		  " prio=" + t.getPriority() + " Thread id=" + t.getId() + " " + 
	           		  t.getState()+"\n");
	             for (int i = 0; i < el.length; i++) 
	             {
	                 buffer.append("\t" + el[i] + "\n");
	             }
	             buffer.append("");
	         }
	         
	         logger.error(buffer.toString());
    	  }
    	  catch(Exception e)
    	  {
    		  // Errors are printed to standard error, and the client still gets no reply.
    		  e.printStackTrace();
    	  }
      }
   }

	//CHECKSTYLE.OFF: HiddenField
   	//CHECKSTYLE.OFF: RedundantModifier
	public class CommandHandlerPing implements INetServerCommandHandler
	//CHECKSTYLE.ON: HiddenField
	//CHECKSTYLE.ON: RedundantModifier
	{
	  NetServer server;

	  //CHECKSTYLE.OFF: HiddenField
	  public CommandHandlerPing(NetServer server2)
	  //CHECKSTYLE.ON: HiddenField
	  {
	     server = server2;
	  }
	  
	  public String usage()
	  {
	     return "Ping - Success if server is fine, failed if server is stuck";
	  }
	  
	  public void execute(String[] params,DataOutputStream ds) throws IOException
	  {
	     String pingResp = onPing();
	     // The length prefix is a 4-byte big-endian int; writeBytes sends one byte per char, so
	     // the char count equals the number of bytes that follow.
	     ds.writeInt(pingResp.length());
	     ds.writeBytes(pingResp);
	  }
	}

//CHECKSTYLE.OFF: HiddenField
   //CHECKSTYLE.OFF: RedundantModifier
   public class CommandHandlerVersion implements INetServerCommandHandler
   //CHECKSTYLE.ON: HiddenField
   //CHECKSTYLE.ON: RedundantModifier
   {
      NetServer server;
      
      public CommandHandlerVersion(NetServer server2)
      {
         server = server2;
      }
      
      public String usage()
      {
         return "Version - returns the current veriosn of the software(version.properties)";
      }
      
      public void execute(String[] params,DataOutputStream ds) throws IOException
      {
          Properties versionProperties = PropertiesManager.getProperties(Constants.VERSION_PROPERTY_FILE_NAME);
          String version = null;
          
          if(versionProperties != null) 
          {
              // The three values are joined with no separator, and a property that is absent
              // appears as the text null.
              version = versionProperties.getProperty("build.branch")+ versionProperties.getProperty("build.version.prefix") + versionProperties.getProperty("build.ver"); 
          }
          
          ds.writeBytes(version);
      }
   }
   
   //CHECKSTYLE.OFF: HiddenField
   //CHECKSTYLE.OFF: RedundantModifier
   public class CommandHandlerMemUsage implements INetServerCommandHandler
   //CHECKSTYLE.ON: HiddenField
   //CHECKSTYLE.ON: RedundantModifier
   {
      NetServer server;
      
      public CommandHandlerMemUsage(NetServer server2)
      {
         server = server2;
      }
      
      public String usage()
      {
         return "MemUsage - returns the JVM Memory usage";
      }
      
      public void execute(String[] params,DataOutputStream ds) throws IOException
      {
           Runtime javaRuntime = Runtime.getRuntime();
           long totalMemory= javaRuntime.totalMemory();
           long freeMemory= javaRuntime.freeMemory();
           // Reads the runtime again, so the used figure can differ slightly from the printed
           // total minus free.
           long usedMemory = javaRuntime.totalMemory() - javaRuntime.freeMemory();
           ds.writeBytes("TotalMemory is :'"+totalMemory+"'\n"+"FreeMemory is :'"+freeMemory+"'\n"+"UsedMemory: '"+usedMemory+"'");
      }
   }
  
   
   //CHECKSTYLE.OFF: HiddenField
   //CHECKSTYLE.OFF: RedundantModifier
   public class CommandHandlerGC implements INetServerCommandHandler
   //CHECKSTYLE.ON: HiddenField
   //CHECKSTYLE.ON: RedundantModifier
   {
      NetServer server;
      
      public CommandHandlerGC(NetServer server2)
      {
         server = server2;
      }
      
      public String usage()
      {
         return "gc - call the garbage collector";
      }
      
      public void execute(String[] params,DataOutputStream ds) throws IOException
      {
          // System.gc only asks for a collection; the reply is sent whether or not one actually
          // ran.
          System.gc();
          ds.writeBytes("Garbage collector called.");
      }
   }
  }
