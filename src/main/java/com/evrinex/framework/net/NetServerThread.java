/*
 * Serves one client socket as a line-based command session. The first token of each line picks a
 * handler from the server's handler map by its lowercase name, and the remaining space-separated
 * tokens become that handler's parameters. The handler writes its reply to the shared buffered
 * output stream. The constructor increments the server's activeConnectionCount and run's finally
 * block decrements it, both under the server's monitor. No-Keep-Alive makes the next reply end
 * with an <eor/> marker and close the session, and Prompt-off stops the prompt being rewritten
 * after replies.
 */
package com.evrinex.framework.net;

import com.evrinex.framework.util.StopWatch;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * 
 * This class is Thread class. Child thread is created in net server. 
 *
 */
public class NetServerThread extends Thread { 
	Socket s;
	NetServer server;
	boolean keepAlive = true;
	
	/**
	 * The count is raised under the server's lock and its new value names the thread, so the third
	 * concurrent worker is NetServerWorkerThread3.
	 */
	public NetServerThread(NetServer server, Socket s) {
		this.server = server;
		this.s = s;
		synchronized (this.server) {
			this.server.activeConnectionCount++;
			setName("NetServerWorkerThread" + this.server.activeConnectionCount);
		}
	}

	/**
	 * Reads command lines from the client socket, dispatches each command
	 * to its registered handler and writes the replies back, until the
	 * client quits or the connection ends.
	 */
	public void run() { 
		try { 
			boolean promptOff = false;
			DataOutputStream ds=new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			BufferedReader pr=new BufferedReader(new InputStreamReader(s.getInputStream()));
			String line=null;
			String instance=System.getProperty("instance");
			instance=(instance==null?"":instance);
			
			// The optional "instance" system property is appended to the server name, so server
			// "db" with instance "2" prompts "db2>".
			String prompt=server.serverName+instance+">";
			ds.writeBytes(prompt);
			ds.flush();
			StopWatch watch=new StopWatch();
			try {
				while ( (line=pr.readLine())!=null) {
					StringTokenizer tokens=new StringTokenizer(line, " ");
					if (tokens.hasMoreTokens()) {
						String command=tokens.nextToken();
						if (command.equalsIgnoreCase("quit"))
							break;
						// Control replies consist of a line separator, "<eor/>" and another
						// separator, and skip the prompt.
						if (command.equalsIgnoreCase("No-Keep-Alive")) {
							keepAlive=false;
							s.setKeepAlive(false);
							ds.writeBytes(System.getProperty("line.separator"));
							ds.writeBytes("<eor/>");
							ds.writeBytes(System.getProperty("line.separator"));
							ds.flush();
							continue;
						}
						
						if (command.equalsIgnoreCase("Prompt-off")) {
							promptOff=true;
							ds.writeBytes(System.getProperty("line.separator"));
							ds.writeBytes("<eor/>");							
							ds.writeBytes(System.getProperty("line.separator"));
							ds.flush();
							Logger.getLogger(NetServerThread.class).info("turning prompt off");
							continue;
						}
						
						// For "stats cpu mem", params becomes ["cpu","mem"]. A bare command gets
						// an empty array, never null.
						String params[] = new String[0];
						if (tokens.countTokens() > 0) {
							params = new String[tokens.countTokens()];
							int idx = 0;
							while (tokens.hasMoreTokens()) {
								params[idx++] =  tokens.nextToken();
							}	
						}

						// Handlers must be registered under lowercase keys to be found.
						INetServerCommandHandler commandHandler = (INetServerCommandHandler) server.commandHandlers.get(command.toLowerCase());
						if (commandHandler != null) {
							watch.start();
							try {
								commandHandler.execute(params, ds);
							}
							catch (IOException e) {
								Logger.getLogger(NetServerThread.class).error(e.getMessage(), e);
								// The failure reply is a four-byte length followed by the message
								// bytes.
								ds.writeInt(NetServer.STANDARD_FAILURE_MESSAGE.length());
								ds.writeBytes(NetServer.STANDARD_FAILURE_MESSAGE);
							}
							finally {
								Logger.getLogger(NetServerThread.class).info("Command " + line +" executed in " + watch.getTimeElapsed() + " ms");
								watch.reset();
							}
						}
						else 
							ds.writeBytes("'" + command + "' not supported. Type Help for Command List !!");
					}
					else 
						ds.writeBytes("Type Help for Command List !!");
					
					// The <eor/> marker closes this reply and then the loop ends.
					if (!keepAlive) {
						ds.writeBytes("<eor/>");	
						break;
					}
					
					if (!promptOff) 
						ds.writeBytes(System.getProperty("line.separator"));
										
					if (!promptOff)
						ds.writeBytes(prompt);
					
					ds.flush();
				}
			}
			catch (SocketTimeoutException ste) { 
			}
			catch (Exception e) { 
				Logger.getLogger(NetServerThread.class).error(e);
			}
			ds.flush();
			pr.close();
		}
		catch (Exception e) { 
			Logger.getLogger(NetServerThread.class).error(e);
		}
		finally { 
			try { 
				// Any error here is swallowed, so the count decrement below still runs.
				s.shutdownInput();
				s.shutdownOutput();
				s.close();
				s=null;
			}
			catch (Exception e) {} 			
			synchronized (server) {
				server.activeConnectionCount--;
			}
		}
	}
}
