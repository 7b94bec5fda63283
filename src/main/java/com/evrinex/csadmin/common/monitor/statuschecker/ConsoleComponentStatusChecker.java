package com.evrinex.csadmin.common.monitor.statuschecker;

import com.evrinex.csadmin.common.model.ComponentStatus;
import com.evrinex.framework.rm.NETConnection;
import com.evrinex.framework.rm.RMException;
import com.evrinex.framework.util.StringUtil;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The Class ConsoleComponentStatusChecker.
 */
public class ConsoleComponentStatusChecker implements IComponentStatusChecker {
	
	/** The Constant TIME_OUT_FOR_CONNECTION. */
	private static final String TIME_OUT_FOR_CONNECTION="30000";
	
	/** The Constant LOGGER. */
	private final static Logger LOGGER = Logger.getLogger(ConsoleComponentStatusChecker.class);
	
	/**
	 * Gets the component status.
	 *
	 * @param hostname the  hostname of the server in which the RM Console is running
	 * @param port  port number in which the RM Console is running
	 * @return the component status
	 */
	public ComponentStatus getComponentStatus(String hostname,String port) {
		
		
		// An empty hostname or port gives null instead of a status, so callers must handle null.
		if(StringUtil.isEmpty(hostname) ||StringUtil.isEmpty(port) ){
			return null;
		}else {
			NETConnection netConnection=new NETConnection();
			// The parameters are positional: host, port, the connection timeout, then the prompt
			// setting.
			String[] params=new String[4];
			params[0]=hostname; params[1]=port;
			params[2]=TIME_OUT_FOR_CONNECTION;
			params[3]="Prompt-off";
			netConnection.setConnectionParams(params);
			String response=null;
			try {
				netConnection.sendCommand("Ping");
			    response=new String (netConnection.getResponseBytes());
				
			} catch (RMException e) {
				// Send and read failures are not thrown; they are passed on as a null response.
				response=null;
			}
			catch(IOException e){
				response=null;
			}
			finally{
            	try {
					// Closing runs on every path, so the connection is released even when the ping
					// fails.
					netConnection.closeConnection();
				} catch (RMException e) {
					// failing to close is not relevant to the status
				}
            }
			return ComponentStatus.getCompStatusFromPingResponse(response);
		}
		
	}

}
