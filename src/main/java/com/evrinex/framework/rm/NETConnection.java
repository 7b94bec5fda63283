/*
 * Speaks a line-based text protocol to one TCP server and is pooled through ResourceManager, which
 * hands out this object itself as the connection. setConnectionParams must run before
 * openConnection, which reads the positional parameters: host, port, optional read timeout,
 * optional handshake line and optional flag. sendCommand writes one command line and remembers it
 * in lastCommand and lastParams. The read methods consume the reply from the same socket stream.
 * When a read fails and the socket is reopened, they replay that remembered command before reading
 * again, and each operation makes at most three attempts.
 */
package com.evrinex.framework.rm;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StopWatch;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

public class NETConnection implements INETConnection {

	static Logger logger = Logger.getLogger(NETConnection.class);
	public static final String COMMAND = "<command/>";
	/**
	 * Marker line that ends a reply; getResponse stops at the first line starting with it, and the
	 * handshake reply is skipped up to it.
	 */
	public static final String EOR = "<eor/>";
	
	String [] connectionParams;
	Socket client;
	PrintWriter pw;
	DataInputStream is;
	boolean waitForCommandSignal = true;
	String lastCommand;
	String lastParams;
	
	/**
	 * Read timeout in milliseconds; zero or less means the third connection parameter is used, or
	 * 30000 when that is absent, and every later openConnection applies the same rule.
	 */
	int timeout;


	public void setConnectionParams(String[] connectionParams) {
		this.connectionParams = connectionParams;
	}
	/**
	 * Also changes the live socket, so client must already be open; any failure, including a
	 * missing socket, is only logged. Example: timeout 0 with params {"h", "9000", "5000"} sets
	 * 5000 ms.
	 */
	public void setConnectionTimeout(int timeout) {
		try {
			this.timeout = timeout;
			if(timeout > 0) {
				client.setSoTimeout(timeout);
			} else {
				if (connectionParams.length > 2 && connectionParams[2] != null) {					
					client.setSoTimeout(new Integer(connectionParams[2]));
				} else {
					client.setSoTimeout(30000);
				}
			}			
		} catch (Exception e) {
			logger.error("failed to set connection timeout", e);			
		}
		
	}
	
	public void openConnection() throws RMException {
		String hostName = null;
		try {
			hostName = connectionParams[0];
			try {
				// Looks the name up in host-<ENV>.properties and keeps the name itself when the
				// key is absent, so a mapping can turn a logical name into an address.
				hostName = PropertiesManager.getProperties("host-"+Constants.ENV+".properties").getProperty(connectionParams[0],connectionParams[0]);
			} catch (NullPointerException npe) {
				// means no host to IP mapping found for the hostname
			}
			
			// A previous socket is closed first so that reopening after a failure does not leave
			// it open.
			if (client != null) {
				try {
					client.close();
				} catch (IOException ce) {
					logger.error("Failed to close the socket connection.");
				}
			}
			client = new Socket(hostName, Integer.parseInt(connectionParams[1]));
			client.setKeepAlive(true);
			if(timeout > 0) {
				client.setSoTimeout(timeout);
			} else {
				if (connectionParams.length > 2 && connectionParams[2] != null) {					
					client.setSoTimeout(new Integer(connectionParams[2]));
				} else {
					client.setSoTimeout(30000);
				}
			}
			
			pw = new PrintWriter(client.getOutputStream());
			
			is = new DataInputStream(client
					.getInputStream());

			// The fourth parameter, when present, is a handshake line sent right after connecting;
			// if it is contained in EOR, for example "eor", the full marker is sent instead.
			if (connectionParams.length > 3 && connectionParams[3]!= null) {
				if (EOR.indexOf(connectionParams[3]) != -1) {
					pw.println(EOR);				
				} else {
					pw.println(connectionParams[3]);
				}
				pw.flush();
			
				String reply;
				// Consumes the server's handshake reply up to the marker line so it is not read as
				// the answer to the first command.
				while ((reply = is.readLine()) != null && !reply.startsWith(EOR)) {
					// discard the handshake reply
				}
				
				if (connectionParams.length > 4 && connectionParams[4] != null) {
					try {
						waitForCommandSignal = Boolean.valueOf(connectionParams[4]);
					} catch (Exception e) {
						logger.error("Not a valid Boolean value: " + connectionParams[4]);
						throw new RMException("Unable to open the connection :" + e.getMessage());
					}
				}				
			}		
			
			logger.info("Creating connection to host "+connectionParams[0]+"[ "+hostName+ " ]"+" on port "+connectionParams[1]);
		} catch (Exception e) {
			logger.error("Unable to open the connection: " + e.getMessage(),e);
			// Failures such as a bad port number or an unreachable host surface as RMException
			// naming the host and port.
			throw new RMException("Unable to open the connection for " + connectionParams[0]+"[ "+hostName+ " ]"+ ":"+connectionParams[1]+"- "+e.getMessage());
		}
	}

	/**
	 * Errors are logged rather than thrown; client is cleared so the next sendCommand opens a new
	 * socket.
	 */
	public void closeConnection() throws RMException {		
		try {
			pw.close();
			is.close();						
			client.close();
			client = null;			
			logger.info("Closing NET Conenction");
		} catch (Exception e) {
			logger.error("Unable to close the conenction: " + e.getMessage(), e);			
		}
	}

	public Object getConnection() throws RMException {
		return this;
	}
	
	/**
	 * Reopens the socket and returns true unless a socket exists and the failure is a
	 * ConnectException whose message mentions neither "reset" nor "connection"; only then does it
	 * return false, and the caller gives up. A failed reopen throws RMException out of the caller.
	 */
	private boolean reestablishConnection(Exception e) throws RMException {		
		if(client == null || e.getMessage() == null || e.getMessage().toLowerCase().indexOf("reset") != -1 || e.getMessage().toLowerCase().indexOf("connection") != -1 || !(e instanceof ConnectException)) {
			openConnection();
			return true;
		} else {
			if(e instanceof SocketTimeoutException) {
				try {
					client.close();
				} catch (Exception ne) {
					logger.error("Failed to close the socket connection.");
				}
				client = null;					
			} else {
				logger.info("urp - not going to reestablish connection, exception follows", e);
			}
			return false;
		}		
	}

	/**
	 * With appendEOR the marker goes on its own line after the command, so "stop" is sent as
	 * "stop", a line separator, "<eor/>" and a final newline; without it the command is sent
	 * unchanged.
	 */
	public void sendCommand(String command, boolean appendEOR)
			throws RMException {
		if (appendEOR) {
			sendCommand(command + System.getProperty("line.separator")
					+ EOR);			
		} else {
			sendCommand(command, null);
		}
	}

	public void sendCommand(String command) throws RMException {
		sendCommand(command, null);
	}

	/**
	 * Writes command and params separated by one space as a single line, so ("search", "doors")
	 * sends "search doors".
	 */
	public void sendCommand(String command, String params)
			throws RMException {
		int tryCount = 0;        
		while (tryCount < 3) { //try limited number of times
			tryCount++;				
			try {
				// Stored before writing so the read methods can replay this exact command after a
				// reconnect.
				lastCommand = command;
				lastParams = params;

				String ln = null;
				// a connection with unread data left on it is unusable, so a fresh one is opened
				if(client == null || is == null || (is != null && is.available() > 0)) {
					openConnection();					
				}							

				pw.print(command);
				if(params != null) {
					pw.print(" ");
					pw.print(params);
				}				
				pw.println();
				pw.flush();
				return;
			} catch(Exception e) {				
				// A failure not worth reconnecting for is rethrown unchecked; otherwise the loop
				// retries on the reopened socket.
				if(reestablishConnection(e) == false) {					
					throw new RuntimeException(e.getMessage(), e);
				}
			}						
		}			
	}

	public String getResponse() throws IOException, RMException {
		return getResponse(EOR);
	}

	/**
	 * Joins reply lines without separators until a line starting with eor or the end of the
	 * stream, so "a", "b", "<eor/>" gives "ab".
	 */
	public String getResponse(String eor) throws IOException, RMException {
		int tryCount = 0;        
		while (tryCount < 3) { //try limited number of times
			tryCount++;      
			try {					
				StringBuffer result = new StringBuffer();
				String line = null;
				while ((line = is.readLine()) != null
						&& !line.startsWith(eor)) {					
					result.append(line);
				}				
				return result.toString();			
			} catch (Exception e) {
				// The partial reply is dropped; after reconnecting, the last command is sent again
				// and the whole reply is read from the start.
				if(reestablishConnection(e)) {
					sendCommand(lastCommand, lastParams);		
				} else {
					throw new IOException(e.getMessage());
				}
			}
		}
		return null;	
	}

	/**
	 * Hands the raw socket stream to FileUtil, with the same reconnect-and-replay retry as
	 * getResponse.
	 */
	public void writeResponseToFile(String fileName)
			throws IOException, RMException {		
		int tryCount = 0;        
		while (tryCount < 3) { //try limited number of times
			tryCount++;  			
			try {					
				FileUtil.readFromInputStreamWriteToFileAsLong(is, fileName);				
				return;
			} catch (Exception e) {
				if(reestablishConnection(e)) {
					sendCommand(lastCommand, lastParams);							
				} else {
					throw new IOException(e.getMessage());
				}
			}
		}			
	}

	public byte[] getResponseBytes() throws IOException, RMException {
		int tryCount = 0;        
		while (tryCount < 3) { //try limited number of times
			tryCount++; 
			try {	
				return FileUtil.readFromInputStream(is);					
			} catch (Exception e) {
				if(reestablishConnection(e)) {
					sendCommand(lastCommand, lastParams);	
				} else {
					throw new IOException(e.getMessage());
				}
			}
		}
		return null;
	}
	
	public InputStream getInputStream() {
		return is;
	}	
	
	/**
	 * Demo: checks out the "searchengine" resource, sends "search doors", prints the reply and
	 * returns the connection in finally.
	 */
	public static void main(String[] argv) {
		try {
			StopWatch watch = new StopWatch();
			watch.start();
			for (int i = 0; i < 1; i++) {
				INETConnection conn = (INETConnection) ResourceManager
						.checkOut(ResourceManager.RESOURCE_TYPE_NET,
								"searchengine");
				try {
					conn.sendCommand("search", "doors");
					System.out.println(new String(conn.getResponseBytes()));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						ResourceManager.checkIn(
								ResourceManager.RESOURCE_TYPE_NET, "searchengine", conn);
					}
				}
			}

			watch.stopNPrint();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	 /**
	  * Runs one command on a pooled connection. Any failure becomes an RMException carrying the
	  * command and params, and the connection is checked back in whether or not the command
	  * succeeded.
	  */
	 public static byte[] getResponseBytes(String resourceName, String command, String params) throws RMException {
		INETConnection conn = null;
		try {
			conn = (INETConnection) ResourceManager.checkOut(ResourceManager.RESOURCE_TYPE_NET, resourceName);
			conn.sendCommand(command, params);				
			return conn.getResponseBytes();
		} catch (Exception e) {
			throw new RMException("Unable to get the response for command: "+ command + " params:"+params, e);
		} finally {
			if (conn != null) {
				ResourceManager.checkIn(ResourceManager.RESOURCE_TYPE_NET, resourceName, conn);
			}
		}
	}

}
