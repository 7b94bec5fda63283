/*
 * Runs the index build as a fixed-rate timer task, which the constructor schedules from
 * configuration. Each run first reloads the taxonomy cache when the version on file differs from
 * the loaded one. It then runs one of two index commands, chosen by a property. When upload is
 * enabled, it validates the built index, compresses its folder and uploads the archive, always
 * deleting the local archive afterwards.
 */
package com.evrinex.search.indexer;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.compress.CompressUtils;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.validation.Validator;
import com.evrinex.framework.validation.ValidatorFactory;
import com.evrinex.search.indexer.handlers.CmdHandlerIndex;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;
import com.evrinex.seek.indexer.handlers.CommandIndex;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class AutoIndexer extends TimerTask {
	/**
	 * Delay and period are read once, at class load, and passed to Timer in milliseconds; if
	 * either is 0, scheduling is disabled.
	 */
	private static final int INITIAL_DELAY = PropertiesManager.getProperties().getIntProperty("com.evrinex.search.indexer.initialDelay", 0);
	private static final int PERIOD = PropertiesManager.getProperties().getIntProperty("com.evrinex.search.indexer.period", 0);
	/**
	 * Read once when the class loads, unlike the choice of index command, which is read on every
	 * run.
	 */
	private static boolean UPLOAD_INDEX = PropertiesManager.getProperties().getBooleanProperty("com.evrinex.search.indexer.upload", false);
	private static final  Logger LOGGER = Logger.getLogger(AutoIndexer.class);
	/**
	 * Each instance owns its own timer thread, and the constructor schedules this very task on it.
	 */
	Timer timer = new Timer();

	public AutoIndexer() {
		if (INITIAL_DELAY != 0 && PERIOD != 0) {
			timer.scheduleAtFixedRate(this, INITIAL_DELAY, PERIOD);
			StringBuffer msg = new StringBuffer();
			msg.append("Periodic indexing is enabled: initial delay is = '")
			.append(INITIAL_DELAY).append("' , period = '").append(PERIOD)
			.append("'.");
			LOGGER.info(msg.toString());
		} else {
			// Cancelling ends the timer thread the field initializer started, since nothing will
			// run on it.
			timer.cancel();
			disabled();
		}
	}
	private void disabled() {
		LOGGER.info("Periodic indexing is disabled");
	}

	@Override
	public void run() {
		File tarGZFile = null;
		InputStream inputStream = null;
		try {
			LOGGER.info("Periodic indexing in progress...");
        
        	LOGGER.info("Check if the taxonomy needs to be reloaded");
        	// An empty version from file skips the check and leaves the loaded taxonomy in use.
        	String taxonomyVersionFromFile = TaxonomyUtil.getLatestTaxonomyVersionFromFile();
        	if(!StringUtil.isEmpty(taxonomyVersionFromFile))
        	{
	        	if(!taxonomyVersionFromFile.equals(TaxonomyUtil.getLatestTaxonomyVersion())){
	        		LOGGER.info("Updating taxonomy with this version: '" + taxonomyVersionFromFile + "'.");
	        		TaxonomyCache.getInstance().updateCache(TaxonomyUtil.getCanonicalTaxonomyFilePath(false, taxonomyVersionFromFile), 
	        												TaxonomyUtil.getMappedTaxonomyDirectoryPath(false, taxonomyVersionFromFile), 
	        												taxonomyVersionFromFile);
	        	}
        	}
        	
        	// Any value other than true, including an absent property, keeps the CmdHandlerIndex
        	// path.
        	if (!PropertiesManager.getProperties().getBooleanProperty("com.evrinex.search.indexer.new", false))
        	{
        		CmdHandlerIndex commandHandler = new CmdHandlerIndex();
        		commandHandler.execute(null, null);
        	}
        	else
        	{
        		CommandIndex commandNewHandler = new CommandIndex();
        		commandNewHandler.execute(null, null);
        	}     
        	
			LOGGER.info("Periodic indexing completed");
			
			if(UPLOAD_INDEX){
				// The index version file holds the path of the folder just built; that path is
				// both validated and compressed.
				String indexFolder = new String(FileUtil.readFromFile(new File(com.evrinex.seek.common.IndexerConstants.indexDirName + "/" + com.evrinex.seek.common.IndexerConstants.indexVersionFileName)));
				
				Validator validator = ValidatorFactory.getValidator("com.evrinex.index.validation", indexFolder);
				if(validator != null){
					Messages validationMessages = validator.validate();
					// An ERROR status ends the run before anything is compressed or uploaded,
					// while a WARNING is only logged. With no validator, the index goes ahead
					// without validation.
					if(AbstractMessage.Status.ERROR.equals(validationMessages.getStatus())){
						LOGGER.error("Could not proceed since index validation detected an error");
						LOGGER.error(validationMessages.toString());
						return;
					}else if(AbstractMessage.Status.WARNING.equals(validationMessages.getStatus())){
						LOGGER.warn("Index validation generated a warning");
						LOGGER.warn(validationMessages.toString());
					}
				}
				
				// The archive name is the folder path with slashes as dashes and no leading dash,
				// so "/data/index/v3" becomes "data-index-v3".
				String archiveName = indexFolder.replace("/", "-");
				if (archiveName.startsWith("-")) {
					archiveName = archiveName.substring(1);
				}
				
				tarGZFile = new File(CompressUtils.compressFolder(indexFolder, archiveName, CompressUtils.Compress.GZ));
				LOGGER.info("Index '" + tarGZFile.getAbsolutePath() + "' generated.");
				inputStream = new FileInputStream(tarGZFile);
				// Write the file to persistence
				IFileUploader uploader = FileFactory.getUploaderInstance();
				// The destination is the index dir property followed directly by the archive dir
				// property, with no separator added between them, then "/" and the archive file
				// name.
				uploader.upload(PropertiesManager.getProperties().getProperty("com.evrinex.index.dir") 
						+ PropertiesManager.getProperties().getProperty("com.evrinex.index.archive.dir") + "/" + tarGZFile.getName(), inputStream);
				LOGGER.info("Index '" + tarGZFile.getName() + "' transfer to archive folder completed");
			}else{
				LOGGER.info("Upload index disabled.");
			}			
		} catch (Exception ex) {
			// Catching everything keeps the exception from leaving run; an exception escaping a
			// TimerTask ends the Timer thread and every later run with it.
			LOGGER.error("Exception thrown while indexing.", ex);
		}finally{
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (Exception e) {}
			}
			// The local archive is deleted whether or not the upload succeeded, after its stream
			// has been closed.
			if(tarGZFile != null){
				tarGZFile.delete();
			}
		}
	}

}
