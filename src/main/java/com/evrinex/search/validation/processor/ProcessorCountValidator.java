/*
 * Checks that a newly processed folder holds roughly as many files as the original one. It counts
 * the file identifiers in each folder through the file downloader. The check passes when the new
 * count is not lower, or is lower by at most a configured percentage. A failure to count either
 * folder ends the check early with an error message.
 */
package com.evrinex.search.validation.processor;

import com.evrinex.framework.app.reporting.AbstractMessage.Status;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.FileNotFoundException;
import java.util.List;

public class ProcessorCountValidator extends BaseProcessorValidator {
	
	/**
	 * Read once at class load; defaults to 5 percent.
	 */
	private static final int PERCENTAGE_TOLERANCE_FOR_COUNT = PropertiesManager.getProperties()
			.getIntProperty("com.evrinex.search.validation.processor.percent.tolerance", 5);

	public  ProcessorCountValidator(ProcessorValidationObject processorValidationObject)
	{
		super(processorValidationObject);
	}
	
	public Messages validate()
	{
	   Messages messages = new Messages("processorCountValidation", "Processor Count Validation", null);
	   if(processorValidationObject == null || StringUtil.isEmpty(processorValidationObject.newProcessedFolder)
				|| StringUtil.isEmpty(processorValidationObject.originalProcessedFolder))
	   {
	      // With nothing to compare, the report is returned with no message added and no status
	      // set here.
	      return messages;
	   }
	   
	   int originalFileCount = getFileCount(messages, processorValidationObject.originalProcessedFolder);
	   // getFileCount reports failure by adding an ERROR message as well as returning -1; this
	   // check keeps the -1 out of the comparison below.
	   if(messages.getStatus() == Status.ERROR)
	   {
	      return messages;
	   }
	   
	   int newFileCount = getFileCount(messages, processorValidationObject.newProcessedFolder);
	   if(messages.getStatus() == Status.ERROR)
	   {
	      return messages;
	   }
		
	   boolean isSuccess = false;
		if(newFileCount >= originalFileCount)
		{
		   isSuccess = true;
		}
		else
		{ 
		   // The lost share is taken in whole percent, truncated. With an original of 200 and a
		   // new count of 191, the share is 4.5, cast to 4, which passes the default of 5; a new
		   // count of 188 gives 6 and fails. originalFileCount is above zero here because
		   // newFileCount is at least zero and smaller.
		   isSuccess = (int)(((double)(originalFileCount - newFileCount)/originalFileCount)*100) <= PERCENTAGE_TOLERANCE_FOR_COUNT;
		}
		
		if(isSuccess)
		{
	      messages.setStatus(Status.SUCCESS);
		}
		else
		{
	      messages.addMessage(new Message("ProcessorCountValidator", "Original count = " + originalFileCount + " New count = " + newFileCount, null, Status.ERROR, null));
		}
		return messages;
	}  
	
	private int getFileCount(Messages messages, String folderPath)
	{
	   IFileDownloader fileDownloader = null;
      //get the downloader
      try {
         fileDownloader = FileFactory.getDownloaderInstance();
      } catch (PersistenceException e)
      {
         messages.addMessage(new Message("ProcessorCountValidator", "error getting file downloader instance", null, Status.ERROR, e));
         return -1;
      }
      //get the file identifiers under the folder
      List<String> files = null;
      try
      {
         files = fileDownloader.getFileIdentifiers(folderPath);
      }
      catch (FileNotFoundException e)
      {
         messages.addMessage(new Message("ProcessorCountValidator", "error getting files under " + folderPath, null, Status.ERROR, e));
         return -1;
      }
      catch (PersistenceException e)
      {
        messages.addMessage(new Message("ProcessorCountValidator", "error getting files under " + folderPath, null, Status.ERROR, e));
        return -1;
      }
      // An empty list is a valid count of zero; only a null list counts as an error.
      if(files == null)
      {
         messages.addMessage(new Message("ProcessorCountValidator", "No files found under " + folderPath, null, Status.ERROR, null));
         return -1;
      }
      return files.size();
	}
}
