package com.evrinex.framework.rm;

import java.io.IOException;

/**
 * Line-oriented text exchange over a socket. A response ends at a line starting with an
 * end-of-record marker, and the boolean and eor overloads decide whether that marker is sent or
 * awaited.
 */
public interface INETConnection extends IConnection {
	/**
	 * Used to send a command to the server
	 * @param command
	 * @throws RMException
	 */
	public void sendCommand(String command) throws RMException;	
	
	/**
	 * Used to send a command to the server
	 * @param command
	 * @param eor
	 * @throws RMException
	 */
	public void sendCommand(String command, boolean eor) throws RMException;
	
	/**
	 * Used to send a command followed by single parameter
	 * @param command
	 * @param params
	 * @throws RMException
	 */
	public void sendCommand(String command, String params) throws RMException;
	
	/**
	 * Used to get a text response from the server
	 * @return
	 * @throws IOException
	 * @throws RMException
	 */
	public String getResponse() throws IOException, RMException; 
			
	/**
	 * Used to get a text response from the server. This suports multi-packet return
	 * @param eor
	 * @return
	 * @throws IOException
	 * @throws RMException
	 */
	public String getResponse(String eor) throws IOException, RMException;
	
	/**
	 * Get the response back from the server and write it to the specified file.
	 * This supports multi-packet return
	 * @param file
	 * @throws IOException
	 * @throws RMException
	 */
	public void writeResponseToFile(String file) throws IOException, RMException;
	
	/**
	 * Get the response from the server in the form of a byte array.
	 * This support multi-packet return
	 * @return
	 * @throws IOException
	 * @throws RMException
	 */
	public byte[] getResponseBytes() throws IOException, RMException;
	
	

}
