/*
 * Starts the uploader process: the timer-driven AutoBuildUploader begins first, then the BaseMQ
 * setup runs and registers CommandUploadBuild under the upload command. Startup errors are logged
 * and not rethrown.
 */
package com.evrinex.framework.build.uploader;

import com.evrinex.framework.build.uploader.handlers.CommandUploadBuild;
import com.evrinex.framework.queue.BaseMQ;

import org.apache.log4j.Logger;

public class BuildUploaderMain extends BaseMQ {

	private static final Logger LOGGER = Logger.getLogger(BuildUploaderMain.class);
	// Holds the timer that triggers uploads automatically
	private static AutoBuildUploader autoUploader = null;
	
    public static final void main(String[] args) throws Exception {

        try {
            
        	// This is created before init, so scheduled uploads keep running even if the
        	// message-queue setup below fails.
        	autoUploader = new AutoBuildUploader();
            BuildUploaderMain uploader = new BuildUploaderMain();
            uploader.init(args);
        } catch (Exception ex) {
            LOGGER.error("Error starting BuildUploader", ex);
        }
    }

    public void init(String[] args) throws Exception {
        
        super.init();
        
        try {
            // configure the list of supported commands
            registerCommand("upload", new CommandUploadBuild());

        } catch (Exception ex) {            
            LOGGER.error("Error initializing BuildUploader", ex);
        }
    }

    @Override
    public void initDispatcherMap() {        
        // This only delegates and adds no dispatcher entries; upload is registered in init.
        super.initDispatcherMap();
    }
}
