/*
 * Steps through a feed's queue of local files recorded in an XML list. For a multipart request it
 * first hands the upload to ContentUploader and stops on any reported error. It then marks the
 * given local path in the feed and writes the list back. Every request ends by returning the next
 * local file from the feed. Failures are returned as an error inside the XML response rather than
 * thrown to the servlet container.
 */
package com.evrinex.plato.site.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.ajax.XmlAjaxResponseMarshaller;
import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.util.PathUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.web.MultiPartParser;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.plato.upload.Feed;
import com.evrinex.plato.upload.LocalFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

public class ContentManager extends AjaxHandler {


    /** logger */
    private static final Logger LOGGER = Logger.getLogger(ContentManager.class);

    @Override
    public String handleRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        XmlResponse xmlResp = new XmlResponse();
		String companyName = "";
		String feedid = "";
		String localPathFull = "";
        try {
			
			
            // A null multipart request means a plain request, which only asks for the next file
            // and uploads nothing.
            MultipartHttpServletRequest multiPartRequest = MultiPartParser.getMultiPartRequest(request);
            if (multiPartRequest == null)
            {
                //get parameters
                companyName = request.getParameter("companyname");
                feedid      = request.getParameter("feedid");
				if( StringUtil.isEmpty(feedid) || StringUtil.isEmpty(companyName)) {
					throw new IllegalArgumentException(String.format("missing arguments. feedid: %s; companyName: %s", feedid, companyName));			
				}
				
            }
            else 
            {	
				companyName = multiPartRequest.getParameter("companyname");
				feedid      = multiPartRequest.getParameter("feedid");
				localPathFull = multiPartRequest.getParameter("localPath");
				// A multipart request also needs localPath, because that path is what updateStatus
				// marks after the upload.
				if( StringUtil.isEmpty(feedid) || StringUtil.isEmpty(companyName) || StringUtil.isEmpty(localPathFull)) {
					throw new IllegalArgumentException(String.format("missing arguments. feedid: %s; companyName: %s. local path: %s", feedid, companyName, localPathFull));			
				}
            }
			byte[] xmlBytes = null;
			Feed myFeedFromXML = null;
			
			//read next local file using feed class.
			try
			{
				IFileDownloader dl = FileFactory.getDownloaderInstance();
				xmlBytes = dl.download(PathUtil.getLocalFilesXmlFile(companyName, feedid));
			}
			catch (FileNotFoundException fne)
			{
				LOGGER.error("local files list not found for feed " + feedid, fne);
				xmlResp.addError(String.format("local files list not found. feedid: %s; companyName: %s", feedid, companyName));
				return XmlAjaxResponseMarshaller.getInstance().toXML(xmlResp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				LOGGER.error(e);
				System.out.println(String.format("Exception thrown: %s", e.toString()));
				xmlResp.addError(e.getMessage());
				return XmlAjaxResponseMarshaller.getInstance().toXML(xmlResp);
				
			}
            // Null bytes are only logged, and processing continues with no feed object.
            if(xmlBytes != null)
            {
                try{
                    // create the Feed object from it and then get the top of queue localFile entry
                    String xmlFileContent = new String(xmlBytes);
                    myFeedFromXML = (Feed) XStream.fromXML(xmlFileContent);

                }catch(Exception e){
                    LOGGER.error("failed to read filename to upload from localfiles.xml" + e.getMessage());
                    throw e;
                }
            }
            else{
                LOGGER.info("no (more) local files left to upload.");
            }
			
			
            if (multiPartRequest != null)
            {
                // step 1: retrieve the file name
                // step 2: call the ContentUploader.handleRequest method to actually upload and get resp
                // step 3: mark the local file as uploaded in the feed and write the feed back
				String uploadedFileNmae = "";
				Iterator iter = multiPartRequest.getFileNames();
				// Each pass overwrites the name, so only the last file's original name is kept.
				while (iter.hasNext())
				{
					String name = (String)iter.next();
					MultipartFile file = multiPartRequest.getFile(name);					
					uploadedFileNmae = file.getOriginalFilename();
				}
                String xmlReponsefromExtractor = "";
                try{
                    ContentUploader localFileUploaderObj = new ContentUploader();
                    // The same multipart request and response are passed on, so ContentUploader
                    // reads the uploaded file itself and returns its answer as XML text.
                    xmlReponsefromExtractor = localFileUploaderObj.handleRequest(multiPartRequest, response);
               
                    XmlResponse xmlRespFromUploader = (XmlResponse) XmlAjaxResponseMarshaller.getInstance().fromXML(xmlReponsefromExtractor);
                    // fail if the uploader reported an error
                    if(xmlRespFromUploader.isError()){
                        throw new Exception(xmlRespFromUploader.getError());
                    }
					
                }catch(Exception se){
                    LOGGER.error("call to ContentUploader.handleRequest in ContentManager failed.");
                    throw se;
                }
                // Marks the local path in the feed only after the upload succeeded, then
                // serializes the whole feed again.
                myFeedFromXML.updateStatus(localPathFull);
				//write the modified xmlObject back to the file
                String updatedXml = myFeedFromXML.toXML();
                try
                {
                    IFileUploader ul = FileFactory.getUploaderInstance();
                    // Overwrites the same local files XML that was read above, encoded with the
                    // platform default charset.
                    ul.upload(PathUtil.getLocalFilesXmlFile(companyName, feedid), updatedXml.getBytes());
                }
                catch (Exception e)
                {
                    LOGGER.error("could not write localfiles.xml");    
                    throw e;
                }
			 }//end if multipart file

            // now let's get the next unuploaded file and return that.
            LocalFile localFileObj = myFeedFromXML.getNextLocalFile();
            xmlResp.addResult(localFileObj);
            return XmlAjaxResponseMarshaller.getInstance().toXML(xmlResp);
           

        } catch (Exception uploadException) {
            LOGGER.error(uploadException);
            uploadException.printStackTrace();
            System.out.println(String.format("Exception caught while uploading spreadsheet %s",
                                             uploadException.getMessage()));
            xmlResp.addError(uploadException.getMessage());
            return XmlAjaxResponseMarshaller.getInstance().toXML(xmlResp);
        } catch (Throwable e) {
            LOGGER.error(e);
            e.printStackTrace();
            System.out.println(String.format("Exception caught while getting multipart file stream %s",
                                             e.getMessage()));
            xmlResp.addError(e.getMessage());
            return XmlAjaxResponseMarshaller.getInstance().toXML(xmlResp);
        }
    }


}
