package com.evrinex.framework.rm;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.threads.ThreadPool;
import com.evrinex.framework.util.PropertiesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Sends one command to several resource groups in parallel on a pool shared by all instances.
 */
public class NetConnectionMulti {
	
	static ThreadPool pool = null;
	static {
		// Created once at class load. The size comes from the property, default 50.
		pool = new ThreadPool(PropertiesManager.getProperties().getIntProperty("com.ojos.framework.net.threadpool.size", 50));
	}
	
	/**
	 * Send a command to a list of servers each servicing a different resource.
	 * @param serverList the list of servers
	 * @param command the command.
	 * @param params the params.
	 * @param timeout timeout in milliseconds.
	 * @return
	 */
	public ArrayList<byte[]> getResponseBytes(List<String> serverList, String command, String params, int timeout) {
		// Each server becomes its own one-entry group, and every group gets the same params.
		String []paramsArr = new String[serverList.size()];
		Arrays.fill(paramsArr, params);
		String [][]servers = new String[serverList.size()][1];
		for (int i = 0; i < serverList.size(); i++) {
			String[] newList = new String[1];
			Arrays.fill(newList, serverList.get(i));
			servers[i] = newList;			
		}
		return getResponseBytes(servers, command, paramsArr, timeout);
	}
	
	/**
	 * Send a command to a list of servers each servicing a different resource.
	 * @param serverList the list of servers
	 * @param command the command.
	 * @param params the params.
	 * @param timeout timeout in milliseconds.
	 * @return
	 */
	public ArrayList<byte[]> getResponseBytes(String[] serverList, String command, String params, int timeout) {
		// Each server becomes its own one-entry group, and every group gets the same params.
		String []paramsArr = new String[serverList.length];
		Arrays.fill(paramsArr, params);
		String [][]servers = new String[serverList.length][1];
		for (int i = 0; i < serverList.length; i++) {
			String[] newList = new String[1];
			Arrays.fill(newList, serverList[i]);
			servers[i] = newList;			
		}
		return getResponseBytes(servers, command, paramsArr, timeout);
	}
	
	/**
	 * Send a command to a list of servers each servicing a different resource.
	 * @param serverList the list of servers
	 * @param command the command.
	 * @param params the params.
	 * @param timeout timeout in milliseconds.
	 * @return
	 */
	public ArrayList<byte[]> getResponseBytes(String [][]serverList, String command, String params, int timeout) {
		// Each row is a failover group. Every group gets the same params.
		String []paramsArr = new String[serverList.length];
		Arrays.fill(paramsArr, params);
		return getResponseBytes(serverList, command, paramsArr, timeout);		
	}
	/**
	 * Send a command to a list of servers each servicing a different resource.
	 * @param serverList the list of servers
	 * @param command the command.
	 * @param params the list of params.
	 * @param timeout timeout in milliseconds.
	 * @return
	 */
	public ArrayList<byte[]> getResponseBytes(String [][]serverList, String command, String []params, int timeout) {
		// params needs at least serverList.length entries. The result has one entry per group, in
		// input order.
		ArrayList<byte[]> results = new ArrayList<byte[]>();
		try {
			NetConnectionWorker workers[] = new NetConnectionWorker[serverList.length]; 
			for (int i = 0; i < serverList.length; i++) {
				if (serverList[i] == null) {
					// A null group gets no worker and so yields a null result.
					continue;
				}
				workers[i] = new NetConnectionWorker(serverList[i], command, params[i]);
				// The same value is the overall wait and each worker's socket timeout.
				workers[i].timeout = timeout;
				pool.assign(workers[i]);		
			}
	
			// Polls every 100 ms, so the wait rounds up to a multiple of 100. For example, 250
			// gives 3 sleeps, 300 ms. With timeout <= 0 results are collected at once, mostly
			// null.
			while (timeout > 0) {
				Thread.sleep(100);
				timeout -= 100;
				boolean done = true;
				for (int i = 0; i < serverList.length; i++) {
					if (workers[i] != null && workers[i].results == null) {
						done = false;
						break;
					}
				}
				if (done) {
					break;
				}
			}
			
			for (int i = 0; i < serverList.length; i++) {
				if (workers[i] != null && workers[i].results != null) {
					results.add(workers[i].results);
				} else {
					// Null means the group was null or its worker had not finished in time. A late
					// worker keeps running and its result is dropped.
					results.add(null);
				} 
			}
			return results;
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			Logger.getLogger(NetConnectionMulti.class).error(" Error obtaining results " + e.getMessage(), e);
			while (results.size() < serverList.length) {
				results.add(null);
			}
		}
		return results;
	}
	
	/**
	 * Tries the group's servers in order and stops at the first that answers.
	 */
	private static class NetConnectionWorker implements Runnable {
		volatile byte[] results;
		String []connectionNames;
		String command;
		String params;
		int timeout;
		public NetConnectionWorker(String connectionName, String command, String params) {
			this.connectionNames = connectionName.split(",");
			this.command = command;
			this.params = params;	
		}
		
		public NetConnectionWorker(String[] connectionNames, String command, String params) {
			this.connectionNames = connectionNames;
			this.command = command;
			this.params = params;	
		}
		public void run() {		
			NETConnection conn = null;
			String[] allServers = connectionNames;
			String errorMessage = "";
			for (String serverName : allServers){
				// only the connection checked out for this server may be checked in below
				conn = null;
				try {
					Logger.getLogger(NetConnectionWorker.class).info("Sending " + command + " " + params + " to " + serverName);
					conn = (NETConnection) ResourceManager.checkOut(
							ResourceManager.RESOURCE_TYPE_NET, serverName);
					conn.setConnectionTimeout(timeout);
					conn.sendCommand(command,params);
					results = conn.getResponseBytes();
					return;
				} catch (Exception e) {
					Logger.getLogger(NetConnectionWorker.class).error(
							"Command to  " + serverName + " failed : "
									+ e.getMessage(), e);
					errorMessage+=", "+e.getMessage();
				} finally {
					if (conn != null) {
						// Restores the default timeout so the pooled connection does not keep this
						// call's timeout.
						conn.setConnectionTimeout(0);
						ResourceManager.checkIn(ResourceManager.RESOURCE_TYPE_NET, serverName, conn);
					}
				}
			}
			String serevrs = "";
			for (int i =0; i<allServers.length; i++)
				serevrs += allServers[i]+" ";
			// When every server fails, the result is a failure message rather than null. It
			// carries the server names and the collected errors.
			results = (NetServer.STANDARD_FAILURE_MESSAGE+":"+"Failed to get response from any server(s) - "+ serevrs+" - "+errorMessage).getBytes(); 				
		}
	}
	
	public static void main(String []argv) {
		// Manual test. The first group lists the same host twice to exercise failover.
		String [][]serverList = new String[][] {new String []{"localhost","localhost"},new String []{"localhost"}};
		Initializer.init();
		NetConnectionMulti mult = new NetConnectionMulti();
		ArrayList<byte[]> results = mult.getResponseBytes(serverList, "SearchShopIndex","30e6728ad8c4846e 1 red++vertical:shopping+shopcategory:SHOES www 0 -1 true",10000);
		Iterator<byte[]> iter = results.iterator();
		while(iter.hasNext()) {
			Logger.getLogger(NetConnectionWorker.class).info(new String(iter.next()));
		}
	}

}
