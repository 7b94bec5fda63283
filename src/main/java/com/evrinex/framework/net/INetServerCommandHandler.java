/*
 * Contract for shell commands: usage returns one help line, and execute receives the request data
 * and writes its reply to the given stream. The constants are strings shared by both sides.
 */
package com.evrinex.framework.net;

import java.io.DataOutputStream;
import java.io.IOException;

//CHECKSTYLE.OFF: ConstantName
public interface INetServerCommandHandler
{	
	String COMMAND_PROMPT_OFF = "Prompt-off";
	
	String COMMAND_NO_KEEP_ALIVE = "No-Keep-Alive";
	
	String EOR = "<eor/>";
	/**
	 * Ends with the platform line separator, so its length differs between operating systems.
	 */
	String COMMAND = "<command/>" +  System.getProperty("line.separator") ;
    
	public String usage();

	public void execute(String[] data,DataOutputStream ds) throws IOException;
		
}
//CHECKSTYLE.ON: ConstantName
