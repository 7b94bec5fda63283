/*
 * Carries a spreadsheet-parse request on the "ParseSpreadsheet" queue topic as one text payload of
 * Name=value pairs joined by "~". getInstance checks the arguments, encodes them with the private
 * createMessage, passes topic and payload to Message, and then copies each value into a field.
 * createMessage(String) splits such a payload back into pairs and rebuilds the object through
 * getInstance, so a decoded message is checked and encoded again. JobID is the only optional value
 * and is left out of the payload when null.
 */
package com.evrinex.plato.message;

import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.StringUtil;

public class ParseSpreadsheetMessage extends Message {

	private static final String	COMPANY_NAME				= "CompanyName";
	private static final String	FEED_ID						= "FeedID";
	private static final String	USER_NAME					= "UserName";
	private static final String	JOB_ID						= "JobID";
	private static final String	SPREADSHEET_PATH			= "SpreadsheetPath";
	private static final String ORIGINAL_XLS_NAME           = "OriginalXLSName";
	private static final String OVERWRITE                   = "overwrite";

	/**
	 * Key and value are split on "=", so a value that itself contains "=" yields more than two
	 * parts and its pair is ignored when decoding.
	 */
	private static final String	EQUAL_TO					= "=";
	private static final String	SEPARATOR					= "~";

	
	private String			companyName					= null;
	private String			feedID						= null;
	private String			userName					= null;
	private String			jobID						= null;
	private String			spreadSheetUploadPath		= null;
	private String			originalXlsFileName			= null;
	private String          overwrite                   = null;
		
	
	/**
	 * Hands topic and raw payload to Message without decoding them, so every field here stays null
	 * unless set afterwards.
	 */
	public ParseSpreadsheetMessage(String topic, String msg){
		super(topic, msg);
	}

    public static ParseSpreadsheetMessage getInstance(String companyName, String feedID, String userName, String jobID, String spreadSheetUploadPath, String originalXlsFileName, String overwrite) throws IllegalArgumentException {
		ParseSpreadsheetMessage message = null;
		
        // The payload is built before any field is set, so invalid arguments throw
        // IllegalArgumentException and no message is returned. For example companyName C1, feedID
        // F1, userName u, jobID J9, path /p, file a.xls and overwrite true encode to
        // CompanyName=C1~FeedID=F1~UserName=u~JobID=J9~SpreadsheetPath=/p~OriginalXLSName=a.xls~overwrite=true.
        message = new ParseSpreadsheetMessage("ParseSpreadsheet", createMessage(companyName, feedID, userName, jobID, spreadSheetUploadPath, originalXlsFileName, overwrite));
		
		message.setCompanyName(companyName);
		message.setFeedID(feedID);
		message.setUserName(userName);
		message.setJobID(jobID);
		message.setSpreadsheetUploadPath(spreadSheetUploadPath);
		message.setOriginalXlsFileName(originalXlsFileName);
		message.setOverwrite(overwrite);
		
		return message;
	}
	
	public static ParseSpreadsheetMessage createMessage(String message) throws IllegalArgumentException{
		if (StringUtil.isEmpty(message)) {
			return null;
		}
		
		// A payload without any "~" is not treated as one of these messages and gives null rather
		// than an exception.
		if (!message.contains(SEPARATOR)) {
			return null;
		}
		
		String[] params = null;
		params = message.split(SEPARATOR);
		
		// Seven parts are required, or six when built with a null jobID; any other count gives null
		// here. A value containing "~" also changes the count.
		if (params == null || params.length < 6 || params.length > 7) {
			return null;
		}
		
		String companyName = null;
		String feedID = null;
		String username = null;
		String jobID = null;
		String spreadsheetPath = null;
        String originalXLSName = null;
        String overwrite = null;
		
		
		for (int i = 0; i < params.length; i++ ){
			String[] nameValue = params[i].split(EQUAL_TO);
			// A part with no "=" or with more than one is skipped; an empty value such as JobID=
			// splits into a single element, so jobID stays null.
			if (nameValue == null || nameValue.length != 2 ){
				continue;
			}else if (nameValue[0].startsWith(COMPANY_NAME)){
				companyName = nameValue[1];
			}else if (nameValue[0].startsWith(FEED_ID)){
				feedID = nameValue[1];
			}else if (nameValue[0].startsWith(USER_NAME)){
				username = nameValue[1];
			}else if (nameValue[0].startsWith(JOB_ID)){
				jobID = nameValue[1];
			}else if (nameValue[0].startsWith(SPREADSHEET_PATH)){
				spreadsheetPath = nameValue[1];
			}else if (nameValue[0].startsWith(ORIGINAL_XLS_NAME)){
				originalXLSName = nameValue[1];
			} else if (nameValue[0].startsWith(OVERWRITE)){
			    overwrite = nameValue[1];
			}else{
				// A well-formed pair whose key matches none of the names aborts the whole decode
				// with an exception instead of being skipped.
				throw new IllegalArgumentException(String.format("Message contains an invalid string: %s", params[i]));
				
			}
		}
		// A required value that was missing or skipped reaches createMessage as null and ends in
		// IllegalArgumentException, not a null return.
		return getInstance(companyName, feedID, username, jobID, spreadsheetPath, originalXLSName, overwrite);
	}
	
	
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setFeedID(String feedID) {
		this.feedID = feedID;
	}
	
	public void setUserName(String userName){
		this.userName = userName;
	}

	public void setJobID(String jobID){
		this.jobID = jobID;
	}
	
	public void setSpreadsheetUploadPath(String spreadSheetUploadPath) {
		this.spreadSheetUploadPath = spreadSheetUploadPath;
	}
	
	public void setOriginalXlsFileName(String originalXlsFileName){
		this.originalXlsFileName = originalXlsFileName;
	}
	
	public void setOverwrite(String overwrite){
	    this.overwrite = overwrite;
	}
	
    public String getCompanyName(){
    	return this.companyName;
	}

	public String getFeedID(){
		return this.feedID;
	}
	
	public String getUserName(){
		return this.userName;
	}

	public String getJobID(){
		return this.jobID;
	}
	
	public String getSpreadsheetUploadPath(){
		return this.spreadSheetUploadPath;
	}
	
    public String getOriginalXlsFileName(){
    	return this.originalXlsFileName;

	}
    
    public String getOverwrite(){
        return this.overwrite;
    }
	
	private static String createMessage(String companyName, String feedID, String userName, String jobID, String spreadSheetUploadPath, String originalXlsFileName, String overwrite) throws IllegalArgumentException{
		StringBuffer messageBuffer = new StringBuffer();
		// jobID is left out of this check; every other value must be non-empty.
		if (StringUtil.isEmpty(companyName) || StringUtil.isEmpty(feedID) || StringUtil.isEmpty(userName)|| StringUtil.isEmpty(spreadSheetUploadPath)
				|| StringUtil.isEmpty(originalXlsFileName)|| StringUtil.isEmpty(overwrite)){
			throw new IllegalArgumentException("One of the parameters passed to message creation is null or empty");
		}else{
			messageBuffer.append(COMPANY_NAME + EQUAL_TO + companyName + SEPARATOR);
			messageBuffer.append(FEED_ID + EQUAL_TO + feedID + SEPARATOR);
			messageBuffer.append(USER_NAME + EQUAL_TO + userName + SEPARATOR);
			// A null jobID drops the whole JobID pair, giving six parts instead of seven; an empty
			// jobID still writes JobID= with no value.
			messageBuffer.append( (jobID == null)? "" : JOB_ID + EQUAL_TO + jobID + SEPARATOR);
			messageBuffer.append(SPREADSHEET_PATH + EQUAL_TO + spreadSheetUploadPath + SEPARATOR);
			messageBuffer.append(ORIGINAL_XLS_NAME + EQUAL_TO + originalXlsFileName + SEPARATOR);
			messageBuffer.append(OVERWRITE + EQUAL_TO + overwrite);
		}
		return messageBuffer.toString();
	}

}
