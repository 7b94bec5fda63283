/*
 * Property keys for the net server, each the package name followed by a suffix, with the defaults
 * used when PropertiesManager has no value for them.
 */
package com.evrinex.framework.net;

public class NetConstants
{
	public static final String PROP_NET_SERVER_PORT = NetConstants.class.getPackage().getName()+".server.port";
	/**
	 * Resolves to exactly the same key string as PROP_NET_SERVER_PORT.
	 */
	public static final String PROP_NET_SERVER_PORT_CLIENT = NetConstants.class.getPackage().getName()+".server.port";
	public static final int PROP_NET_SERVER_PORT_DEFAULT = 1111;
	
	public static final String PROP_NET_SERVER_MAX_CONNECTIONS = NetConstants.class.getPackage().getName()+".server.max.connections";
	/**
	 * Passed to ServerSocket as the accept backlog, not as a limit on open sessions.
	 */
	public static final int PROP_NET_SERVER_MAX_CONNECTIONS_DEFAULT = 250;
	
	public static final String PROP_NET_SERVER_READ_BUFFER_SIZE = NetConstants.class.getPackage().getName()+".server.read.bufffer.size";
	public static final int PROP_NET_SERVER_READ_BUFFER_SIZE_DEFAULT = 665536;
	
	public static final String PROP_NET_SERVER_SOCKET_TIMEOUT = NetConstants.class.getPackage().getName()+".server.socket.timeout";
	/**
	 * Milliseconds; applied as each accepted socket's read timeout.
	 */
	public static final int PROP_NET_SERVER_SOCKET_TIMEOUT_DEFAULT = 60000;
}
