package com.evrinex.search.processor.handlers;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.exception.PropertyException;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.persistence.BatchUploadDownloadUtil;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;

import org.apache.log4j.Logger;

/**
 * A NetServerCommandHandler that downloads the files of the batch directories,
 * runs the configured commands on each directory and uploads the results.
 */
public class CommandBatchProcess implements INetServerCommandHandler {

    private static final Logger LOGGER = Logger.getLogger(CommandBatchProcess.class);

    /**
     * The command name. It is used in the dispatcheable command handlers
     * lookup.
     */
    public static final String COMMAND_BATCH_PROCESS = "BatchProcess";
    
    private static final String BATCH_DOWNLOAD_EXTENSIONS_PROPERTY_NAME = "Batch.download.extension";
    private static final String BATCH_UPLOAD_EXTENSIONS_PROPERTY_NAME = "Batch.upload.extension";
    private static final String BATCH_COMMAND_PROPERTY_NAME = "Batch.command";
    
    private String[] directories = null;
    
    @Override
    public String usage() {
        return COMMAND_BATCH_PROCESS;
    }

    @Override
    public void execute(String[] params, DataOutputStream ds) throws IOException {

        try {        	    		        	
	    	// Retrieve Directories for batch command
        	
        	String batchDir = null;
        	
        	if (params != null && params.length>0){
        		batchDir = params[0];
        	}
        	else
        	{
		        Properties properties = PropertiesManager.getProperties();        	
		        batchDir = properties.getProperty("Batch.dir");
        	}        	
        	
        	// Check batchDir not empty
        	if(StringUtil.isEmpty(batchDir)){
        		throw new Exception("Download/upload directory for batch is not specified in properties file");
        	}
        	
        	// Separate directories in batchDir using pipe as separator
        	
        	directories = separateByPipe(batchDir);
        	
        	if (directories == null || directories.length <= 0){
        		throw new Exception("no directories specified in batch dir property");
        	}        	        	        	
        	
        	//Download files from one or more folders
        	downloadFiles();
        	        	        	        	        		
        	//Process Commands
        	executeCommands(ds);
        	
        	//Upload processed files
        	uploadFiles();       	       	       	
        	
        } catch (Exception e) {
            LOGGER.error("error thrown while processing entries.", e);
            ds.writeBytes(NetServer.STANDARD_FAILURE_MESSAGE + ":" + e.getMessage());
        }

    }
    
	private void downloadFiles() throws PersistenceException, PropertyException {
		
		List<String> filteredList = new ArrayList<String>();		
		java.util.List<String> allFileNames;
		java.util.List<String> currentDirectoryList;
		IFileDownloader downloader = null;
		
		downloader = FileFactory.getDownloaderInstance();

		// Cannot continue without an instance of downloader
		if (downloader == null) {
			throw new PersistenceException("Cannot create downloader instance");
		
		}
				
		// Get file identifiers for each directory
		for (String directory: directories) {
			try {				
				allFileNames = downloader.getFileIdentifiers(directory);
				
				// Check allFileNames size is greater than zero before filtering the list
				if (allFileNames != null &&
						allFileNames.size() > 0 && !allFileNames.isEmpty()) {
					
					// Filter file names by extensions mentioned in propeties file
					currentDirectoryList = null;
					currentDirectoryList = StringUtil.filterList(
							allFileNames, 
							buildRegExFromExtensionProperty(BATCH_DOWNLOAD_EXTENSIONS_PROPERTY_NAME), 
							true);
					
					// Check if list returned from FilterList is greater than zero before adding it to FilteredList
					if (currentDirectoryList != null &&
							currentDirectoryList.size() > 0 && !currentDirectoryList.isEmpty()) {
						
						// Add list to filteredList
						filteredList.addAll(currentDirectoryList);					
					}					
				}							
			} catch (Exception e) {
				throw new PersistenceException(String.format("Exception throw while getting file from directory %s", directory), e);				
			}	
		}
		
		// Check filteredList size greater than zero or not null to avoid crash
		if(filteredList != null &&
				!filteredList.isEmpty() && filteredList.size()> 0){
			
			// Batch download
			BatchUploadDownloadUtil.batchDownload(filteredList.toArray(new String[filteredList.size()]));
		}else{
			throw new PersistenceException("No files found to be processed in any of the batch directories");
		}
	}
	
	private void executeCommands(DataOutputStream ds) throws PropertyException, IOException {
		
		String[] commands = null;
		String commandParams[] = null;		
		
		// Get command property from properties file		
		String commandProperty = PropertiesManager.getProperties().getProperty(BATCH_COMMAND_PROPERTY_NAME);
		
		// Check if commandProperty is not empty
		if(commandProperty != null && commandProperty.length()>0){
			
			// Get array of commands
			commands = separateByPipe(commandProperty);
			
			// Commands array is not empty
			if (commands != null && commands.length > 0){

				// Execute command(s) for each directory
				for (String directory: directories) {
					try {
						// Execute commands against directory
						for (String command: commands) {																						
							// Given command is empty
							if(command == null || command.length() <= 0){
								throw new PropertyException("An empty command found in commands property");
							}

							// Split command into its parameters
							commandParams = command.split(" ");
							
							// Check that commandParams contains commandName + at least one additional parameter
							if(commandParams == null || commandParams.length < 2){									
								throw new PropertyException(
										String.format("%s command contains less than 2 parameters. There should at least be" +
												"command name and directory parameter in params", command));
							} else {
								commandParams[1]=directory;
							}
							
							//Retrieve java command parameters
							String commandName = commandParams[0];
								
							// Check command name is not empty
							if(StringUtil.isEmpty(commandName)){
								throw new PropertyException(
										String.format("No command name specified in %s", command));
							}

							INetServerCommandHandler commandHandler = null;
								
							// Construct correct handler for given process name
							if(commandName.equalsIgnoreCase(CommandConvert.COMMAND_CONVERT)){
								commandHandler = new CommandConvert();
							}else if(commandName.equalsIgnoreCase(CommandGenerateThumbnail.COMMAND_GENERATE_THUMBNAIL)){
								commandHandler = new CommandGenerateThumbnail();
							}	
								
							// No commandHandler is valid in the properties file
							if(commandHandler == null){										
								throw new PropertyException("Unsupported command name is specified in properties file." +
										" Supported" +
										"command names are Convert or GenerateThumbnail (NOT Case Sensitive)");									
							}								

							// Create string array with the command arguments
							String[] newParams = new String[commandParams.length-1];

							// Copy all command arguments from first until last element in the commandParams
							for(int i=1;i<commandParams.length;i++){
								newParams[i-1] = commandParams[i];
							}																							

							// Execute given command
							commandHandler.execute(newParams, ds);	
							
						}
					} catch (Exception e) {
						throw new PropertyException(
								String.format("Exception throw while executing batch for directory %s", directory), e);
					}		        		        							
				}
			} else{
				throw new PropertyException("No commands specified in Batch.command property");
			}
		}else{
			throw new PropertyException("Batch.command property is not define din your property file");
		}
		
	}
	
	private void uploadFiles() throws IOException, PersistenceException, PropertyException {
		
		List<String> uploadList = new ArrayList<String>();
		
		for (String directoryPath: directories) {
			try {
			
				// Create file object for the directory
				File directory = new File(directoryPath);

				// Run further validations on the file object
				if(!directory.exists()){
					throw new PersistenceException(
							String.format("%s doesn't exists", directoryPath));
				}else{
					if(!directory.isDirectory()){
						throw new PersistenceException(
								String.format("%s is not a valid directory path", directoryPath));
					}
				}		
				
				// Get files from the directory and all its subdirectories
				SortedSet<File> filteredFilesSet = FileUtil.getFilesFromLocation(
						directoryPath, 
						null, 
						true,
						true);
				
				// Check filteredFilesSet is not null and bigger than zero to avoid crash
				if(filteredFilesSet != null && filteredFilesSet.size() > 0 &&
						!filteredFilesSet.isEmpty()){

					List<String> allFiles = new ArrayList<String>();

					// Create List of string from the directory's set of files
					for (File file : filteredFilesSet) {
						allFiles.add(file.getAbsolutePath());
					}

					// Filter file names by extensions mentioned in properties file
					List<String> currentDirectoryList = null;
					currentDirectoryList = StringUtil.filterList(
							allFiles, 
							buildRegExFromExtensionProperty(BATCH_UPLOAD_EXTENSIONS_PROPERTY_NAME), 
							true);

					// Check if list returned from FilterList is greater than zero before adding it to FilteredList
					if (currentDirectoryList != null &&
							currentDirectoryList.size() > 0 && !currentDirectoryList.isEmpty()) {

						// Add list to uploadList
						uploadList.addAll(currentDirectoryList);					
					}							
				}
			}catch(Exception e) {
				throw new PersistenceException(
						String.format("Exception throw while getting files from upload directory %s", directoryPath), e);				
			}
		}

		if(uploadList != null &&
				!uploadList.isEmpty() && uploadList.size()> 0){

			// Upload all filtered files
			BatchUploadDownloadUtil.batchUpload(
					uploadList.toArray(new String[uploadList.size()]));
		}else{
			throw new PersistenceException("No files found to be uploaded in any of the batch directories");
		}
		
	}
	
    private String[] separateByPipe(String inputString) {
    	
    	String[] outputStrings = null;
    	
    	// Split on | if present, otherwise the whole input is the only entry
    	if (inputString != null && inputString.length()>0){
        	if(inputString.contains("|")){
        		outputStrings = inputString.split("[|]");
        	}else{
        		outputStrings = new String[1];
        		outputStrings[0] = inputString;
        	}
    	}
    	
    	return outputStrings;    	
	}
    
    private String buildRegExFromExtensionProperty(String propertyName) throws PropertyException {
    	
    	String regEx = null;
		
		// Construct extension regEx using the extensions provided in the propertyName property in 
    	// the properties file
		
		// Get extensions from properties
		String extensionProperty = PropertiesManager.getProperties().getProperty(propertyName);		
		
		// Check if it's not empty
		if(StringUtil.isEmpty(extensionProperty)){
			throw new PropertyException(
					String.format("Property file does not contain %s property",
							propertyName));
		}
		
		// Separate all extensions from the property using pipe as separator
		String [] extensions = null;
		extensions = separateByPipe(extensionProperty);
		
		// Only valid extensions should be imported
		if(extensions != null && extensions.length>0){					

			// Create regexp file type filter string (extension list)
			StringBuffer extBuffer = new StringBuffer();		
			for (int i = 0; i < extensions.length; i++) {				
				if(extensions[i].contains(".")){
					extBuffer.append("(*" + extensions[i] + ")");
					}else{
						extBuffer.append("(*." + extensions[i] + ")");
				}								
				if(i < (extensions.length-1)){
					extBuffer.append("|");
				}
			}
			regEx = extBuffer.toString();		
		}else{
			throw new PropertyException(
					String.format("No extensions specified in %s",
							propertyName));
		}		
		return regEx;		
    }


}
