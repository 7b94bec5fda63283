/*
 * Sends one query to the server that SearchEngineFinder picks, times the call, and reports the
 * result to an Operator under the key "server>query", so record groups its timings by that key.
 */
package com.evrinex.search.common.loadtest;

import com.evrinex.framework.rm.NETConnection;
import com.evrinex.search.engine.SearchEngineFinder;

public class SocketDownloader implements Runnable {
	private final Operator operator;
	private final String query;
	private final String command;
	private final int rpm;
	
	public SocketDownloader(Operator operator, String command, String query, int rpm) {
		this.operator = operator;
		this.query = query;
		this.rpm = rpm;
		this.command = command;
	}
	
	public void run() {
		// The measured time also covers the server lookup below.
		long currentTime = System.currentTimeMillis();
		
		String serverName = SearchEngineFinder.findServerName(false, query);
		String fullQuery = serverName + ">" + query;
		byte[] bytes = null;
		try {
			bytes = NETConnection.getResponseBytes(serverName, command, query);
		} catch (Exception e) {
			// bytes is still null here because the assignment never completed, so a failure is
			// always reported with length 0.
			operator.inclompleDownload(fullQuery, bytes == null ? 0 : bytes.length, System.currentTimeMillis() - currentTime, rpm, e);
			System.out.println("failure: " + e.getMessage());
			return;
		}
		
		operator.successfullDownload(fullQuery, bytes == null ? 0 : bytes.length, System.currentTimeMillis() - currentTime, rpm);
	}
}
