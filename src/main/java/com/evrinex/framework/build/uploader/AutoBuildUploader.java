/*
 * Runs UploadBuildTask on a fixed-rate timer that starts as soon as an instance is built. An
 * IOException from a run is logged, and the timer keeps running.
 */
package com.evrinex.framework.build.uploader;

import com.evrinex.framework.util.PropertiesManager;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encapsulates and auto triggers the UploadBuildTask.
 */
public class AutoBuildUploader extends TimerTask {
	
	/**
	 * Both values are read once at class load and must parse as integers; Timer treats them as
	 * milliseconds.
	 */
	static final int delay = Integer.parseInt(PropertiesManager.getProperties().getProperty("com.evrinex.framework.build.uploader.delay"));
	static final int period = Integer.parseInt(PropertiesManager.getProperties().getProperty("com.evrinex.framework.build.uploader.period"));
	private Timer timer = new Timer();
	
	public AutoBuildUploader() {
		timer.scheduleAtFixedRate(this, delay, period); // wait the configured delay, then run every configured period.
	}

	@Override
	public void run() {
		try {
			// Simply execute the UploadBuildTask command.
			UploadBuildTask task = new UploadBuildTask();
			// execute uses neither argument, so null is passed for both.
			task.execute(null, null);
		} catch (IOException ex) {
			Logger.getLogger(AutoBuildUploader.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
}
