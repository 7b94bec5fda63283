/*
 * Records a spreadsheet upload for a company feed and queues it for parsing, answering with an XML
 * document. The handler checks the request parameters, creates a transaction and logs it as in
 * progress. It takes the attached file, checks its extension and stores its bytes under a path
 * built from the company and feed. It then clears the feed's part-atom folder and sends a
 * ParseSpreadsheet message. Any exception in that sequence marks the job failed and becomes an
 * error in the XML reply.
 */
package com.evrinex.plato.site.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.ajax.XmlAjaxResponseMarshaller;
import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.PathUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.web.MultiPartParser;
import com.evrinex.plato.message.ParseSpreadsheetMessage;
import com.evrinex.plato.partatom.PartAtomUtils;
import com.evrinex.plato.profile.Company;
import com.evrinex.seek.common.transaction.TransactionManager;
import com.evrinex.seek.common.transaction.enums.JobAction;
import com.evrinex.seek.common.transaction.enums.JobStatus;
import com.evrinex.seek.common.transaction.model.Transaction;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

public class UploadSpreadsheet extends AjaxHandler {
	private static final Logger LOGGER = Logger.getLogger(UploadSpreadsheet.class);
	/**
	 * HEADER_FILE_NAME: Http Header with File Name
	 */
	public static String HEADER_FILE_NAME = "filename";
	
	/**
	 * Request parameter names read by handleRequest.
	 */
	private static final String RP_COMPANY_NAME = "companyname";
	private static final String RP_FEED_ID = "feedid";
	private static final String RP_USERNAME = "username";
	private static final String RP_OVERWRITE = "overwrite";

	@SuppressWarnings("unchecked")
	@Override
	public String handleRequest(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		final String companyName = req.getParameter(RP_COMPANY_NAME);
		final String feedId = req.getParameter(RP_FEED_ID);
		final String username = req.getParameter(RP_USERNAME);
		
		// The IllegalArgumentException below is thrown before the try block, so it reaches the
		// caller directly, and no transaction or status entry is created.
		if ((StringUtil.isEmpty(feedId))
				|| (StringUtil.isEmpty(companyName))
				|| (StringUtil.isEmpty(username))) {
			throw new IllegalArgumentException(String.format("missing arguments. feedid: %s; companyName: %s; username: %s",
					feedId, companyName, username));
		}
		
		boolean overwrite = false;
		// we're not going to throw a warning if the param setting is missing, as default is false
		if(! StringUtil.isEmpty(req.getParameter(RP_OVERWRITE))){
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other
			// non-empty value leaves overwrite false.
			overwrite = Boolean.parseBoolean(req.getParameter(RP_OVERWRITE));
		}
		Transaction transaction = null;
		String jobId = null;
		
		XmlResponse xmlResp = new XmlResponse();
		
		try {
			// The job-action code comes from the properties, with -1 when the key is absent.
			transaction = TransactionManager.createNewTransaction(
					null,
					username,
					feedId,
					new Date(),
					PropertiesManager.getProperties().getIntProperty(
							"com.evrinex.plato.spmt.jobaction.uploaded", -1));

			// When no transaction is returned, jobId stays null and is still passed to every later
			// logStatus call.
			if(transaction!=null)
				jobId = transaction.getJobID();
			
			TransactionManager.logStatus(username, jobId, JobAction.UPLOAD, JobStatus.IN_PROGRESS, 
					PropertiesManager.getProperties().getBooleanProperty("com.evrinex.is.last.component", false),
					null);
			
			// Upload spreadsheet
			MultipartHttpServletRequest multiPartRequest = MultiPartParser.getMultiPartRequest(req);
			if (multiPartRequest != null) {
				MultipartFile file = null;
				// Only the last file name from the iterator is kept, so when several files are
				// attached, the earlier ones are ignored.
				Iterator iter = multiPartRequest.getFileNames();		 
				while (iter.hasNext()) {
					String name = (String)iter.next();
					file = multiPartRequest.getFile(name);
				}

				// We have to have a file, or nothing happens.
				if (file == null) {
					// This plain Exception is caught by the outer catch, so the client gets its
					// message as an XML error rather than an HTTP failure.
					throw new Exception("no file was attached to POST request. Submit form request as " 
							+ "\"multipart/form-data\"");					
				}
				
				IFileUploader uploader = FileFactory.getUploaderInstance();
				
				if (uploader == null) {
					throw new IOException("File upload failed. Could not create appropriate file uploader. Please check the properties file.");
				}
				
				//Throw exception if file is not .xls or .xlsx
				if(!(file.getOriginalFilename().endsWith(".xls") || file.getOriginalFilename().endsWith(".xlsx"))) {
					throw new Exception(
							"File must in spreadsheet format. "
									+ "Accepted file formats are: \".xls\" and \".xlsx\"");
				}	
				
				// Get the real destination path using the input data
				String uploadPath = getUploadPath(companyName, feedId, file.getOriginalFilename());
      	
				uploader.upload(uploadPath, file.getBytes());
				
				// clear the corresponding folder in partatom
				String partatomPath = PartAtomUtils.getPartAtomPath(feedId);
				// The folder is deleted only after the upload succeeds, so a failed upload leaves
				// the existing part-atom data in place.
				if(! partatomPath.endsWith("/")){
					// the folder has to be deleted with a trailing slash
					partatomPath += "/";
				}
				// A failed delete is only logged, and the parse message is still sent.
				try{
					FileFactory.getFileUtilityInstance().deleteFile(partatomPath);
				}catch(IOException e){
					LOGGER.warn("not able to clean folder.", e);
				}
				
				try{
					ParseSpreadsheetMessage uploadSSM	=	
						ParseSpreadsheetMessage.getInstance(companyName, feedId, username, jobId, uploadPath,
								file.getOriginalFilename(), new Boolean(overwrite).toString());
					Message spreadsheetUploaderMessage	=	new Message(
							"ParseSpreadsheet",
									uploadSSM.getMessage());
					spreadsheetUploaderMessage.send();
				}catch (JMSException je){
					xmlResp.addError(je.getMessage());
					LOGGER.error(je);
				}                        
			}                        
			
			// This is also reached when no multipart request was found, since that case skips the
			// whole upload block.
			TransactionManager.logStatus(username, jobId, JobAction.UPLOAD, JobStatus.SUCCESSFUL, 
					PropertiesManager.getProperties().getBooleanProperty("com.evrinex.is.last.component", false),
					null);
			

		} catch (Exception e) {
			xmlResp.addError(e.getMessage());
			LOGGER.error(e);
			if(transaction!=null)
				transaction.setJobStatus(JobStatus.FAILED);
	        TransactionManager.logStatus(username, jobId, JobAction.UPLOAD, JobStatus.FAILED, 
	        		PropertiesManager.getProperties().getBooleanProperty("com.evrinex.is.last.component", false),
	        		null);
		}
		
		// The transaction is added on failure as well, so the client can read its job ID and
		// status.
		if(transaction!=null)
			xmlResp.addResult(transaction);


		// return some response data
		return XmlAjaxResponseMarshaller.getInstance().toXML(xmlResp);				
	}
	/**
	 * Returns the upload path based on the company name,
	 * feed id and the extension of the filename.
	 */
	private String getUploadPath(String companyName, String feedid, String fileName) throws Exception {
		// For "sales.xlsx", the path is the upload root, the xls path, "/", the unformatted
		// company name, "/", and the hashed feed ID followed by ".xlsx".
		try {
		    StringBuilder sb = new StringBuilder();
		    sb.append(PathUtil.getUploadPath());
		    sb.append(PathUtil.getXlsPath());
		    sb.append("/");
		    sb.append(Company.companyNameUnformatted(companyName));
		    sb.append("/");
		    sb.append(Company.feedidHashed(feedid, false)
		    	+ fileName.substring(fileName.lastIndexOf(".")));
		    return sb.toString();
		}catch (Exception e) {
			throw e;
		}
	}
}
