/*
 * Serves spreadsheet template downloads for a page and holds a routine that stores uploaded
 * spreadsheets under a per-company path. handleRequest lets the base controller handle the request
 * first. For multipart requests it then reads hdnAction, and on "download" it passes control to
 * doDownload, which screens the requested name with isWithinTemplateFolder before streaming the
 * template bytes. Errors raised after the base handling set a 400 status and are logged, and the
 * page view is returned unless a download has already committed the response.
 */
package com.evrinex.plato.site.controller;

import com.evrinex.framework.auth.User;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PathUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.web.BaseController;
import com.evrinex.plato.profile.Company;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

public class ContentMain extends BaseController{
	
	private static final Logger LOGGER = Logger.getLogger(ContentMain.class);
	
	private static final String XLS_UPLOAD_FILE_PARAM_NAME = "browsedFile";
	
	User myUser;
	
	public ContentMain(String page) {
		super(page);
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// filled in by isMultiPartRequest
		MultipartHttpServletRequest[] multipartRequest = new MultipartHttpServletRequest[1];
		multipartRequest[0] = null;
		
		// Runs outside the try below, so an exception here leaves the method without the 400
		// handling.
		super.handleRequest(request, response);
		
		try {
			// The array element is read only after this returns true; any action other than
			// "download" falls through to the page view.
			if(isMultiPartRequest(request, multipartRequest)) {
			String action = multipartRequest[0].getParameter("hdnAction");
			if(StringUtil.isEmpty(action)) {
				throw new Exception("no action passed in hdnAction parameter value. The controller does not know what to do.");
			} else if (action.equalsIgnoreCase("download")) {
				doDownload(multipartRequest[0], response);
				// A committed response means the file bytes went out, so returning null keeps a
				// view from being rendered on top of them; otherwise the page view is returned.
				if (response.isCommitted()) {
					return null;
				}
			}
			}
		} catch (MultipartException multipartException) {
			// MultipartException is caught ahead of the general handler, though all three handlers
			// react the same way: 400 status, stack trace, log entry and console message.
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			multipartException.printStackTrace();
			LOGGER.error(multipartException);
			System.out.println(multipartException.getMessage());
			multipartRequest = null;
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			e.printStackTrace();
			LOGGER.error(e);
			System.out.println(e.getMessage());
			multipartRequest = null;
		} catch (Throwable t) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			t.printStackTrace();
			LOGGER.error(t);
			System.out.println(t.getMessage());
			multipartRequest = null;
		} finally {
			multipartRequest = null;
		}
		return new ModelAndView(this.getPage(request));
	} 
	
	/**
	 * One catch guards the whole method: a rejected name, a download failure or a write failure
	 * each end with a 400 status, and nothing is rethrown to handleRequest.
	 */
	private void doDownload(MultipartHttpServletRequest multipartRequest, HttpServletResponse response) {
		String fileName = multipartRequest.getParameter("hdnDownloadFileName");
		IFileDownloader dlClass = null;
		byte[] templateBytes = null;
		 
		try {
			if (!isWithinTemplateFolder(fileName)) {
				throw new Exception("Invalid template file name requested for download.");
			}
			dlClass = FileFactory.getDownloaderInstance();
			templateBytes = dlClass.download(PathUtil.getTemplatePath(fileName));
			 response.setContentType(HttpUtils.getXlsContentType());  
		        response.setHeader( "Content-Disposition", "attachment; filename=\"" + fileName + "\"" );  
		        try {  
		                ServletOutputStream out = response.getOutputStream();  
		                out.write(templateBytes);  
		                out.flush();  
		                out.close();
		                templateBytes = null;
		        } catch (Exception e) {
		        	// Rewraps write errors so the outer catch handles them like the other
		        	// failures.
		        	throw new Exception("Could not write bytes to response output stream." + e.getMessage());
		        }
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			e.printStackTrace();
			LOGGER.error(e);
			System.out.println(e.getMessage());
			templateBytes = null;
		} finally {
			templateBytes = null;
		}
	}
	
	/**
	 * Rejects names that start with a slash or backslash, contain a colon or NUL character, or
	 * have a segment exactly equal to ".." when split on either slash. For example, "sub/../x.xls"
	 * splits into sub, .., x.xls and fails, while "a..b.xls" is a single segment and passes.
	 */
	private static boolean isWithinTemplateFolder(String name) {
		if (name == null) {
			return true;
		}
		if (name.startsWith("/") || name.startsWith("\\") || name.indexOf(':') >= 0 || name.indexOf('\0') >= 0) {
			return false;
		}
		for (String segment : name.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns false on any failure instead of throwing; when FileFactory gives no uploader,
	 * nothing is written and it still returns true.
	 */
	private boolean doUpload(MultipartHttpServletRequest multipartRequest, HttpServletResponse response) {
		String uploadFileName[] = new String[1];
		byte[] bytes = null;
		uploadFileName[0] = null;
		try {
			// The one-element array lets this call hand back the client's file name alongside the
			// bytes; the name is read below.
			bytes = getFileFromMultiPartRequest(multipartRequest, XLS_UPLOAD_FILE_PARAM_NAME, uploadFileName);
			
			// hidden keys
			String username = "";
			String companyname = "";
			String feedid = "";
			try{ 
				username = multipartRequest.getParameter("username");
				companyname = multipartRequest.getParameter("companyname");
				feedid = multipartRequest.getParameter("feedid");
			}catch(Exception e){ 
				LOGGER.error("failed to get request parameters for ContentViewer. " + e.getMessage());
				return false;
			}
			
			// The stored name is the hashed feed id plus the original extension from the last dot,
			// e.g. "prices.xlsx" gives the hash followed by ".xlsx". A name with no dot makes
			// substring(-1) throw, and the catch below turns that into false.
			String fileName = Company.feedidHashed(feedid, false) + uploadFileName[0].substring(uploadFileName[0].lastIndexOf(".")); 	
			//Upload the spreadsheet to the configured location.
			IFileUploader uploadInstance = FileFactory.getUploaderInstance();
			if(uploadInstance != null) {
				StringBuilder sb = new StringBuilder();
				sb.append(PathUtil.getUploadPath());
				// The path is built as upload root, "/", company folder, XLS sub-path, "/", file
				// name, in that order.
				sb.append("/" + Company.companyNameUnformatted(companyname));
				sb.append(PathUtil.getXlsPath());
				sb.append("/"); 
				sb.append(fileName);
				uploadInstance.upload(sb.toString(), bytes);
			}
        } catch (Exception uploadException) {
			LOGGER.error(uploadException);
			uploadException.printStackTrace();
			System.out.println(String.format("Exception caught while uploading spreadsheet %s", uploadException.getMessage()));
			return false;
		} catch (Throwable t){
			LOGGER.error(t);
			t.printStackTrace();
			System.out.println(String.format("Exception caught while getting multipart file stream %s", t.getMessage()));
			return false;
		} finally {
			bytes = null;
		}
		return true;
	}
}
