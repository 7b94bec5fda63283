package com.evrinex.framework.util;

import org.apache.log4j.Logger;

/**
 * 
 *         This class is used to keep track of time taken to do certain task.
 *         This class is designed to have more features than System.currentTimeMillis().
 *         This is designed like a stop-watch used in sports.
 * 
 */
public class StopWatch {
	private static final Logger LOGGER = Logger.getLogger(StopWatch.class);
	/**
	 * A startTime of 0 marks a watch that is not running. timeEllapsed accumulates across stop
	 * calls until reset.
	 */
	private long startTime;
	private long endTime;
	private long timeEllapsed;

	public void start() {
		this.startTime = System.currentTimeMillis(); 
	}

	public long stop() {
		// Only a running watch adds its interval; a stopped watch just returns the total.
		pause();
		return this.timeEllapsed;
	}
	
	public void reset(){
		this.startTime = 0;
		this.endTime = 0;
		this.timeEllapsed = 0;
	}
	
	public void pause(){
		if (this.startTime > 0) {
			this.endTime = System.currentTimeMillis();
			this.timeEllapsed = this.endTime - this.startTime + this.timeEllapsed;
			this.startTime = 0;
		}
	}
	
	public void resume(){
		this.startTime = System.currentTimeMillis();
	}
	
	public long getTimeElapsed(){
		if (this.startTime > 0) {
			this.endTime = System.currentTimeMillis();
			return this.timeEllapsed + this.endTime - this.startTime;
		}
		return this.timeEllapsed;
	}
	
	public void stopNPrint (){
		System.out.println("Time elapsed: "+stop());
	}
	
	public void stopNLog (){
		// Logs only the span since startTime; timeEllapsed is neither read nor updated.
		this.endTime = System.currentTimeMillis();
		LOGGER.info("Time Ellapsed - "+Long.toString(this.endTime - this.startTime)+" Milliseconds");
	}
	
	public static void main (String [] argv){
		try{
		StopWatch watch = new StopWatch();
		watch.start();
		Thread t = Thread.currentThread();
		t.sleep(1000);
		watch.pause();
		watch.resume();
		watch.stopNPrint();
		}
		
		catch (Exception e){
			
		}
		
	}
}
