/*
 * Runs one JMX connector server per JVM over RMI, listening on the loopback address only. The
 * private constructor reuses an RMI registry that already answers on the port, or creates one
 * otherwise, then builds a connector on the platform MBeanServer and starts it. startInstance and
 * stopInstance manage the shared instance, and the static *WithInstance helpers pass calls to it
 * only while it is running. stop releases the connector and registry and clears the running flag,
 * even when part of the release fails. getConnectorToRemoteMBeanServer builds the same URL shape
 * on the client side to reach another server's connector.
 */
package com.evrinex.framework.jmx;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.NoSuchObjectException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.apache.log4j.Logger;

public class JMXServer
{
    private static final Logger    logger        = Logger.getLogger(JMXServer.class);
    /**
     * Shared instance created by startInstance and cleared by stopInstance; the static helpers
     * read it.
     */
    private static JMXServer       instance;
    private              Registry  registry;
    private              int       port;
    /**
     * Set only after the connector starts and reset by stop; the static helpers refuse to act
     * unless it is true.
     */
    private              boolean   running;
    private              JMXConnectorServer serverConnector;
    private              MBeanServer        mBeanServer;
    // The registry and the connector listen on the loopback address only
    private static final RMIServerSocketFactory LOOPBACK_SOCKETS = new RMIServerSocketFactory()
    {
        // A backlog of 0 makes ServerSocket use its default queue length, and binding to the
        // loopback address means no remote host can connect.
        public ServerSocket createServerSocket(int p) throws IOException
        {
            return new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
        }
    };

    // Constructors

    private JMXServer(int p) throws JMXException
    {
        try
        {
            port        = p;
            mBeanServer = ManagementFactory.getPlatformMBeanServer();
            // getRegistry only builds a stub without contacting anything, so the list call below
            // is what proves that a registry really answers on this port.
            registry    = LocateRegistry.getRegistry(port);
            try
            {
                registry.list();
            }
            catch(Exception e)
            {
                // Nothing answered on the port, so a registry is created below and bound to
                // loopback through LOOPBACK_SOCKETS.
                registry = null;
            }
            if(registry == null)
                registry = LocateRegistry.createRegistry(port, null, LOOPBACK_SOCKETS);
            serverConnector = JMXConnectorServerFactory.newJMXConnectorServer(
                    new JMXServiceURL(getJMXServerURL("127.0.0.1", port)),
                    Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, LOOPBACK_SOCKETS),
                    mBeanServer);
            start();
        }
        catch(Exception e)
        {
            // stop checks serverConnector and registry for null, so whatever was partly built is
            // released before the wrapped exception leaves the constructor.
            stop();
            throw new JMXException("Error in creating JMXServer", e);
        }
    }

    // Methods

    public int getPort()
    {
        return port;
    }

    private void start() throws JMXException
    {
        // Guards against a second start on the same object; a stopped object is not restarted,
        // because startInstance builds a new one instead.
        if(running)
            throw new JMXException("Already started");
        try
        {
            serverConnector.start();
            running = true;
            logger.info("Started JMX Server at " + serverConnector.getAddress());
        }
        catch(Exception e)
        {
            throw new JMXException("Error in starting JMXServer", e);
        }
    }
    
    public void stop()
    {
        try
        {
            if(serverConnector != null)
                serverConnector.stop();
        }
        catch(Exception e)
        {
            logger.error("Error while stopping the JMXServer", e);
        }
        finally
        {
            try
            {
                // Force unexport ends the registry even while calls are in progress; a registry
                // that was found rather than created here is not exported by this object, and the
                // NoSuchObjectException that follows is ignored.
                if(registry != null)
                    UnicastRemoteObject.unexportObject(registry, true);
            }
            catch(NoSuchObjectException e)
            {
            }
            // The fields are reset even if stopping the connector failed, so isRunning turns false
            // and a later startInstance builds a fresh server.
            registry = null;
            running  = false;
        }
    }

    public boolean isRunning()
    {
        return running;
    }

    public MBeanServer getMBeanServer()
    {
        return mBeanServer;
    }

    public ObjectInstance register(Object mbean, ObjectName objectName) throws JMXException
    {
        try
        {
            Logger.getLogger(JMXServer.class).info("Registering object " + objectName);
            // Failures from registerMBean, such as a name already in use or a class that is not a
            // compliant MBean, come back wrapped in JMXException.
            return mBeanServer.registerMBean(mbean, objectName);
        }
        catch(Exception e)
        {
            throw new JMXException("Error in registering object " + objectName + " as " + objectName, e);
        }
    }

    public boolean isRegistered(ObjectName objectName) throws JMXException
    {
        try
        {
            return mBeanServer.isRegistered(objectName);
        }
        catch(Exception e)
        {
            throw new JMXException("Error in checking registration status for " + objectName, e);
        }
    }

    public void unregister(ObjectName objectName) throws JMXException
    {
        try
        {
            mBeanServer.unregisterMBean(objectName);
        }
        catch(InstanceNotFoundException e)
        {
        }
        catch(Exception e)
        {
            throw new JMXException("Error during unregistration for " + objectName, e);
        }
    }

    public static String getJMXServerURL(String host, int port)
    {
        return "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/" + JMXConstants.JMX_SERVER_RMI_NAME;
    }

    // STATIC METHODS

    public static synchronized JMXServer startInstance(int port) throws JMXException
    {
        // A running instance is returned as it is, even when it listens on a different port than
        // the one asked for; otherwise a new server replaces any stopped one.
        if(instance != null && instance.isRunning())
            return instance;
        instance = new JMXServer(port);
        return instance;
    }

    public static synchronized void stopInstance()
    {
        if(instance != null)
        {
            // Stopping before dropping the reference releases the connector and registry, so the
            // port can be bound again by a later startInstance.
            instance.stop();
            instance = null;
        }
    }

    public static JMXConnector getConnectorToRemoteMBeanServer(String host, int port) throws JMXException
    {
        try
        {
            JMXServiceURL serviceURL = new JMXServiceURL(getJMXServerURL(host, port));
            // The caller owns the returned connector and closes it when done.
            return JMXConnectorFactory.connect(serviceURL);
        }
        catch(Exception e)
        {
            throw new JMXException("Error in getting connection to remote MBeanServer: " + host + ":" + port, e);
        }
    }

    public static boolean isRegisteredWithInstance(ObjectName objectName) throws JMXException
    {
        // Each static helper needs startInstance to have succeeded, with no stopInstance since;
        // otherwise it throws instead of acting.
        if(instance != null && instance.isRunning())
            return instance.isRegistered(objectName);
        else
            throw new JMXException("No instance running right now");
    }

    public static ObjectInstance registerWithInstance(Object object, ObjectName objectName) throws JMXException
    {
        if(instance != null && instance.isRunning())
            return instance.register(object, objectName);
        else
            throw new JMXException("No instance running right now");
    }

    public static void unregisterFromInstance(ObjectName objectName) throws JMXException
    {
        if(instance != null && instance.isRunning())
            instance.unregister(objectName);
        else
            throw new JMXException("No instance running right now");
    }
    
    public static ObjectName createObjectName(String name)
    {
       try
       { 
          return new ObjectName(name);
       }
       catch(Exception e)
       {
          logger.error("Error in creating objectName", e);
          // A malformed name is logged and turned into null, so callers must check the result
          // before using it.
          return null;
       }
    }
}
