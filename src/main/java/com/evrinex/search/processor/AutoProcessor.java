package com.evrinex.search.processor;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUtility;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.validation.Validator;
import com.evrinex.framework.validation.ValidatorException;
import com.evrinex.framework.validation.ValidatorFactory;
import com.evrinex.search.processor.handlers.CommandProcess;
import com.evrinex.search.validation.processor.ProcessorValidationObject;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyException;
import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;
import com.evrinex.seek.common.util.ProductUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * this will periodically check taxonomy drop folder
 * if a new version of taxonomy is found, then processing to be start
 * for the main product pages folder and the ugc folder
 * 
 */
public class AutoProcessor extends TimerTask {

	
	/** Minutes between periodic taxonomy checks */
	private static final int TIMER_DELAY_IN_MINUTES = 
				PropertiesManager.getProperties().getIntProperty("com.evrinex.search.processor.auto.timer.delay.inminutes",30);
	
	/** Sleep time, after the processing is over */
	private static final int SLEEP_TIME_IN_MINUTES = 
				PropertiesManager.getProperties().getIntProperty("com.evrinex.search.processor.auto.sleep.inminutes",30);	

	/** Auto processor timer */
	private Timer autoProcessorTimer;
	
	/** logger var */
	private static final Logger LOGGER = Logger.getLogger(AutoProcessor.class);
	
	/**
	 * Constructor
	 * Simply makes the timer to wake periodically
	 */
	public AutoProcessor() {
		this.autoProcessorTimer = new Timer();
		this.autoProcessorTimer.schedule(this, 0, (TIMER_DELAY_IN_MINUTES * 60 * 1000));
		LOGGER.info("Periodic processing started");
	}
	
	/**
	 * Autoprocessor work
	 * 1. If new taxnonomy is found, start processing
	 */
	@Override
	public void run() {
		String currentProductPagesFolder = null;
		LOGGER.info("Autoprocessing in progress");
		try {			
			// find out if there is a new taxonomy
			if (!TaxonomyUtil.isNewTaxonomyAvailable()) {
				LOGGER.info("No new taxonomy found");
				return;
			}
			String newTaxonomyVersion = "";
			// main product pages folder
			for (int loop = 0; loop < 2; loop++) {				
				if (loop == 0) {
					currentProductPagesFolder = ProductUtils.getPartAtomBaseDirectoryWithTaxonomy(false);
				} else {
					// ugc folder
					currentProductPagesFolder = ProductUtils.getPartAtomUgcFolder(false);
				}
				if (StringUtil.isEmpty(currentProductPagesFolder)) {
					throw new FileNotFoundException("Could not find the current product pages folder");
				}
				
				if (loop == 0) {
					// get the new taxonomy version
					try {
						newTaxonomyVersion = TaxonomyUtil.getTaxonomyVersionFromDropFolder();
					} catch (Exception e) {
						newTaxonomyVersion = null;
					}
					if (StringUtil.isEmpty(newTaxonomyVersion)) {
						newTaxonomyVersion = TaxonomyUtil.getTaxonomyVersionFromDate(new Date());
					}
					TaxonomyCache.getInstance().updateCache(
							TaxonomyUtil.getCanonicalTaxonomyFilePath(true), 
							TaxonomyUtil.getMappedTaxonomyDirectoryPath(true),
							newTaxonomyVersion);
				}
				try {
					// start the processing
					CommandProcess commandProcess = new CommandProcess();
					commandProcess.execute(
							new String[]{currentProductPagesFolder}, null); 
				}  catch (IOException e) {
					LOGGER.error(e);
					throw new TaxonomyException(e);				
				}
				if (loop == 0) {
					// ugc not validated
					// validate the generated version
					if (!validate(currentProductPagesFolder,
							newTaxonomyVersion)) {
						return;
					}
					// on success, copy taxonomy files and update taxonomy version
					moveTaxonomyDropFiles(newTaxonomyVersion);
					try {
						TaxonomyUtil.updateTaxonomyVersion(newTaxonomyVersion);
					} catch (PersistenceException e) {
						throw new TaxonomyException("Could not updates taxonomy version", e);
					}
				}
				// sleep after each processing pass
				try {
					Thread.sleep(SLEEP_TIME_IN_MINUTES*(60*1000));
				} catch (InterruptedException e) {
					// no action
				}
			}
		} catch(Exception e) {
			LOGGER.error(e);
		} finally {
			LOGGER.info("Done with auto processing");
		}
	}

	/**
	 * move taxonomy from drop folder to taxonomy folder
	 * @param newTaxonomyVersion new taxonomy VERSION
	 * @throws IOException
	 * @throws PersistenceException 
	 */
	private void moveTaxonomyDropFiles(String newTaxonomyVersion) throws IOException, PersistenceException {
		IFileUtility fileUtility  = null; 
		fileUtility = FileFactory.getFileUtilityInstance();
		// copy canonical folder
		fileUtility.copy(TaxonomyUtil.TAXONOMY_DROP_FOLDER_PATH + TaxonomyUtil.CANONICAL_FOLDER, TaxonomyUtil.TAXONOMY_PATH + "/"
				+ newTaxonomyVersion + TaxonomyUtil.CANONICAL_FOLDER);
		// copy mapped folder
		fileUtility.copy(TaxonomyUtil.TAXONOMY_DROP_FOLDER_PATH + TaxonomyUtil.MAPPED_FOLDER, TaxonomyUtil.TAXONOMY_PATH + "/"
				+ newTaxonomyVersion + TaxonomyUtil.MAPPED_FOLDER);
		// delete drop folder
		fileUtility.deleteFileRecursive(TaxonomyUtil.TAXONOMY_DROP_FOLDER_PATH);
	}

	/**
	 * validate the processed data
	 * @param originalProcessedFolder original processed data
	 * @param newTaxonomyVersion new taxonomy
	 * @return true on success, else false
	 * @throws ValidatorException 
	 */
	private boolean validate(String originalProcessedFolder, String newTaxonomyVersion) throws ValidatorException {
		ProcessorValidationObject validationObject = new ProcessorValidationObject();
		validationObject.originalProcessedFolder = originalProcessedFolder;
		validationObject.newProcessedFolder = 
			originalProcessedFolder.substring(0, originalProcessedFolder.lastIndexOf("/") + 1 ) + newTaxonomyVersion;  
		
		Validator validator = 
			ValidatorFactory.getValidator("com.evrinex.search.validation.processor.validator", validationObject);
		if (validator != null) {
			Messages validationMessage = validator.validate(); 
			if (validationMessage != null) {
				if (AbstractMessage.Status.ERROR.equals(validationMessage.getStatus())) {					
					LOGGER.error("Could not proceed since processor validation detected an error");
					LOGGER.error(validationMessage.toString());
					return false;
				}
				
				if (AbstractMessage.Status.WARNING.equals(validationMessage.getStatus())) {					
					LOGGER.warn("Processor validation generated a warning");
					LOGGER.warn(validationMessage.toString());
				}
			} else {
				LOGGER.warn("No messages after validating processed data. Proceeding...");
			}
		} else {
			LOGGER.warn("No validator found. Proceeding...");
		}
		return true;
	}	
}
