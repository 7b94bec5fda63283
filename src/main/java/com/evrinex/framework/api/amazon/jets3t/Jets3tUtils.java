package com.evrinex.framework.api.amazon.jets3t;

import com.evrinex.framework.api.amazon.AWSConstants;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.security.AWSCredentials;

public final class Jets3tUtils {
	
	/******************************** FIELDS **********************************/
	
	private static HashMap<String, String> extensionToContentTypeMap 			= new HashMap<String, String>();
	private static HashMap<String, String> extensionToContentEncodingMap 	= new HashMap<String, String>();
	private static String defaultContentType 																= null;
	private static String defaultContentEncoding 														= null;
	
	
	private static final String CONTENT_TYPES 		= "content.types";
	private static final String CONTENT_ENCODINGS = "content.encodings";
	
	/*************************** STATIC INITIALIZER ***************************/

	static {
		initializeEncodingAndTypeMaps();
		loadRootDirJets3tProperties();
	}
	
	/********************************* METHODS *********************************/	


	public static void main(String[] argv) {		
	}
	
	
	public static enum S3ServiceType{
		UNKNOWN_S3_SERVICE(-1),
		REST_S3_SERVICE(0);
		
		int serviceType = -1;
		private S3ServiceType(int type){
			serviceType = type;
		}
	}
	
	/**
	 * Returns a hard-coded Amazon AWS Credentials object.
	 * @return  AWSCredentials Instance created using the values for AWSConstants.ACCESS_ID and 
	 * AWSConstants.SECRET_ACCESS_KEY
	 * @see com.evrinex.framework.api.amazon.AWSConstants#ACCESS_ID
	 * @see com.evrinex.framework.api.amazon.AWSConstants#SECRET_ACCESS_KEY
	 * @see org.jets3t.service.security.AWSCredentials#AWSCredentials(String, String)
	 */
	public static AWSCredentials getAWSCredentials(){
		// Builds a new object from the constants on every call.
		return new AWSCredentials(AWSConstants.ACCESS_ID, AWSConstants.SECRET_ACCESS_KEY);
	}
	
	/**
	 *  Returns an instance of org.jets3t.service.S3Service
	 * @param serviceType            Value indicating which sub-class of S3Service to instantiate
	 * @param awsCredentials         Amazon AWS Credentials
	 * @return                       Instance of S3Service representing the passed serviceType
	 * @throws                       IllegalArgumentException     if the service type is not supported
	 * @throws                       S3ServiceException          if the service cannot be created
	 */
	public static S3Service getS3Service(S3ServiceType serviceType, AWSCredentials awsCredentials) throws IllegalArgumentException, S3ServiceException{
		
		S3Service returnService = null;
		
		// Only the REST type is supported. UNKNOWN_S3_SERVICE is rejected, and a null type throws
		// NullPointerException from the switch.
		switch(serviceType){
			case REST_S3_SERVICE:
				returnService = new RestS3Service(awsCredentials);
				break;
			default:
				throw new IllegalArgumentException("Service type is invalid");
		}
		
		return returnService;
	}
	
	/**
	 * Returns the content-type to be associated with a file with the input file extension.
	 * @param   extension Extension of the file . Cannot start with .
	 * @return  String representing the content-type to be associated with the given file extension
	 *
	 * @see java.lang.String
	 */
	public static String getContentType(String extension){
		return getContentEncodingOrType(extension, true);
	}
	
	/**
	 * Returns the content-encoding to be associated with a file with the input file extension.
	 * @param   extension Extension of the file . Cannot start with .
	 * @return  String representing the content-encoding to be associated with the given file extension
	 *
	 * @see java.lang.String
	 */
	public static String getContentEncoding(String extension){
		return getContentEncodingOrType(extension, false);
	}
	
	
	/**
	 * Ensures that the input file name is valid as per Amazon Web Service S3's requirement
	 * @param   fileName Name of the file who's validity is to be ensured
	 * @return  String The valid file name
	 *
	 * @see java.lang.String
	 */
	public static String ensureValidFileName(String fileName){
		String returnFileName = null;
		if(StringUtil.isEmpty(fileName)){
			return null;
		}
		
		returnFileName = fileName;
		
		//Remove leading slash ('/' or '\')
		if((fileName.startsWith("/")) || (fileName.startsWith("\\"))){
			returnFileName =  fileName.substring(1);
		}
		
		//Treat '\' as '/'
		returnFileName =  returnFileName.replace("\\","/");
		
		return returnFileName;
	}
	
	
	/**
	 * Returns the url of the given S3 object.
	 * @param   bucketName  Name of the bucket in which the object lives
	 * @param   objectKey The key used to identify the object within the bucket
	 * @return  String The Url of the object, or null in case of problems
	 *
	 * @see java.lang.String
	 */ 	
	public static String getAmazonS3ObjectUrl(String bucketName, String objectKey){
		if(StringUtil.isEmpty(bucketName)){
			return null;
		}
		
		if(StringUtil.isEmpty(objectKey)){
			return null;
		}
		
		// Builds the bucket-as-subdomain form. The key is appended as given.
		return AWSConstants.URL_S3_PROTOCOL + bucketName + "." + AWSConstants.URL_S3 + "/" + objectKey;
	}
	

	/**
	 * Lists objects in the bucket
	 * @return List of String, each representing the unique identifier stored in S3 for, and by, a file
	 *
	 * @exception  IllegalArgumentException
	 * @exception  S3ServiceException
	 * @exception PersistenceException       bucket is null
	 * 
	 * @see org.jets3t.service.S3Service
	 * @see org.jets3t.service.S3ServiceException
	 * @see com.evrinex.framework.exception.PersistenceException
	 * @see java.util.List
	 */ 
	@SuppressWarnings("unused")
	public static List<String> getFileIdentifiers(S3Service service, S3Bucket bucket, String folderPath, String[] exclusionStringList) throws IllegalArgumentException, S3ServiceException, PersistenceException{
		
		//Check folder path, if it is invalid, throw exception
		if(StringUtil.isEmpty(folderPath)){
			throw new IllegalArgumentException("Folder Path cannot be null or empty");
		}
		
		//Check bucket, if it is null, throw exception
		if(bucket == null){
			throw new PersistenceException("bucket is null");
		}


		S3Object[] allObjects = null;
		
		try{
			// This checks the last name of the path as given. A dot there marks a file, so no slash
			// is added. "data/reports" becomes "data/reports/", while "img/a.png.thumb" stays a prefix.
			String lastPathName = folderPath.substring(folderPath.lastIndexOf('/') + 1);
			folderPath	=	ensureValidFileName(folderPath);
			if(!(lastPathName.contains(".")) && !(folderPath.endsWith("/"))&& !(folderPath.endsWith("\\"))){
				folderPath += "/";
			}
			
			// A path of "/" or "\" is stripped to "" and then gets "/" appended, so it ends up
			// here and lists the whole bucket.
			if(folderPath.equals("/")){
				allObjects = service.listObjects(bucket);
			}else{
				allObjects = service.listObjects(bucket, folderPath, null);
			}
		}catch(S3ServiceException e){
			allObjects = null;
			// Listing errors reach callers only as PersistenceException, carrying the S3 error
			// message.
			throw new PersistenceException(String.format("Exception caught while listing objects in bucket.\n%s", e.getS3ErrorMessage()), e);
		}
		
		
		ArrayList<String> objectKeys	= null;
		
		if(allObjects != null && allObjects.length>0){
			objectKeys	= new ArrayList<String>();
		
			S3Object currentObject	= null;
			String objectKey	= null;
			String stringToBeChecked	= null;
			boolean canAdd	= true;
			searchString:
			for(int i=0; i<allObjects.length; i++){
				currentObject	= allObjects[i];
				objectKey	= currentObject.getKey();
				canAdd = true;
				if(exclusionStringList != null && exclusionStringList.length >= 1){
					for(int j=0; j<exclusionStringList.length; j++){
						stringToBeChecked	= exclusionStringList[j];
						// Exclusions match key suffixes. A single hit skips the key and moves to
						// the next object.
						if(objectKey.endsWith(stringToBeChecked)){
							canAdd = false;
							continue searchString;
						}
					}
				}
				
				if(canAdd){
					objectKeys.add(currentObject.getKey());		
				}
			}
					
		}
		
		// This is null, not an empty list, when the listing returns no objects.
		return objectKeys;
	}
	
	/********************************** HelperMethods **********************************/

	/**
	 * jets3t reads jets3t.properties from the class path only; the shipped one (S3 endpoint,
	 * path-style buckets) is in the rootDir, so its settings are loaded into the shared instance
	 * that every RestS3Service reads.
	 */
	private static void loadRootDirJets3tProperties() {
		File file = new File(com.evrinex.framework.Constants.ROOT_DIR, org.jets3t.service.Constants.JETS3T_PROPERTIES_FILENAME);
		if (!file.isFile()) {
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			Jets3tProperties.getInstance(org.jets3t.service.Constants.JETS3T_PROPERTIES_FILENAME).loadAndReplaceProperties(in, file.getPath());
		} catch (IOException e) {
			Logger.getLogger(Jets3tUtils.class).error("Unable to read " + file, e);
		}
	}
	
	private static String getContentEncodingOrType(String extension, boolean isContentType){
		HashMap<String, String> mapToBeLookedUp	= null;
		String defaultValue	= null;
		if(isContentType){
			mapToBeLookedUp = extensionToContentTypeMap;
			defaultValue		= defaultContentType;
		}else {
			mapToBeLookedUp	= extensionToContentEncodingMap;
			defaultValue		= defaultContentEncoding;
		}
		
		String	returnValue = null;
		if(extension != null && extension.length()>0){
			// The lookup is exact and case-sensitive, and expects no leading dot. An unmapped or
			// empty value falls back to the default, which is null if no lone entry was
			// configured.
			returnValue = mapToBeLookedUp.get(extension);
			if(returnValue == null || returnValue.length() <= 0){
				returnValue = defaultValue;
			}
		}else{
			// A null or empty extension goes straight to the default.
			return defaultValue;
		}
		
		return returnValue;
		
	}
	
	private static void initializeEncodingAndTypeMaps(){
		// Each comma-separated entry is either "ext|value", which maps an extension, or a lone
		// value, which becomes the default. For example, "html|text/html,text/plain" maps html to
		// text/html and sets text/plain as the default. A later lone entry replaces an earlier
		// default. Entries with three or more parts are ignored.
		String[] contentTypeArray = StringUtil.stringToArray(PropertiesManager.getProperties().getProperty(CONTENT_TYPES, ""), ",");
		String[] elements	= null;
		if(contentTypeArray != null){
			for( int i=0; i<contentTypeArray.length; i++ ){
				// The bracket matches a literal '|'. A bare "|" regex matches the empty string and
				// would split between every character.
				elements	= contentTypeArray[i].split("[|]");
				if(elements.length == 1){
					defaultContentType	= elements[0];
				}else if(elements.length == 2){
					extensionToContentTypeMap.put(elements[0], elements[1]);
				}
			}
		}
		
		String[] contentEncodingArray = StringUtil.stringToArray(PropertiesManager.getProperties().getProperty(CONTENT_ENCODINGS, ""), ",");
		if(contentEncodingArray != null){
			for(int i=0; i<contentEncodingArray.length; i++){
				elements	= contentEncodingArray[i].split("[|]");
				if(elements.length == 1){
					defaultContentEncoding = elements[0];
				}else if(elements.length == 2){
					extensionToContentEncodingMap.put(elements[0], elements[1]);
				}
			}
		}
		
	}
	

	/*
	 * Lists one chunk of at most max objects under the given path, starting after marker
	 */
	public static S3Object[] getFileInfo(S3Service service, S3Bucket bucket, String path, int max, String marker, String delimiter)
			throws IllegalArgumentException, S3ServiceException, PersistenceException {
		// Pass the previous chunk's last key as marker to page through results, at most max
		// objects per call.
		return service.listObjectsChunked(bucket.getName(), path, delimiter, max, marker).getObjects();
	}
	

	/*
	 * Deletes the objects under deleteLocation that pass the filter and are not excluded
	 */
	public static void deleteFromBucket(S3Service service, S3Bucket bucket, String deleteLocation, String deleteFilter,
			boolean isContained, String[] exclusionStringList) throws IllegalArgumentException, S3ServiceException,
			PersistenceException {
		if (bucket == null) {
			throw new IllegalArgumentException("Bucket is null");
		}
		if (StringUtil.isEmpty(deleteLocation)) {
			throw new IllegalArgumentException("Delete location cannot be null or empty");
		}

		List<String> fileNames = null;
		fileNames = getFileIdentifiers(service, bucket, deleteLocation, exclusionStringList);

		List<String> filteredFileNames = null;

		if (fileNames != null && fileNames.size() > 0) {
			// With no filter, every listed key not excluded is deleted.
			if (StringUtil.isEmpty(deleteFilter)) {
				filteredFileNames = fileNames;
			} else {
				filteredFileNames = StringUtil.filterList(fileNames, deleteFilter, isContained);
			}
		}

		if (filteredFileNames != null && filteredFileNames.size() > 0) {
			StringBuffer nonDeletableFileNames = new StringBuffer();
			for (String fileToBeDeleted : filteredFileNames) {
				if (StringUtil.isEmpty(fileToBeDeleted)) {
					continue;
				}
				try {
					// Keys are normalised again before deletion, removing a leading separator.
					service.deleteObject(bucket.getName(), ensureValidFileName(fileToBeDeleted));
				} catch (S3ServiceException e) {
					// Failures are collected rather than thrown, so the remaining files are still
					// attempted. One PersistenceException lists them all at the end.
					nonDeletableFileNames.append("File Name - " + fileToBeDeleted + "Exception: " + e.getMessage());
				}
			}

			if (nonDeletableFileNames != null && nonDeletableFileNames.length() > 0) {
				throw new PersistenceException(String.format("Following files could not be deleted\n%s",
						nonDeletableFileNames.toString()));
			}
		}

	}

}
